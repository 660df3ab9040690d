/*
 * The serial half of libElteNixCore: opens a tty in raw mode at a baud rate and hands its
 * descriptor to com.eltenix.serial.SerialPort.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

JNIEXPORT jobject JNICALL Java_com_eltenix_serial_SerialPort_nativeOpen(JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    const char *tty;
    int fd;
    struct termios cfg;

    if (speed == B0)
        return NULL;
    tty = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(tty, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, tty);
    if (fd < 0)
        return NULL;

    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL Java_com_eltenix_serial_SerialPort_nativeClose(JNIEnv *env, jobject thiz)
{
    jclass portClass = (*env)->GetObjectClass(env, thiz);
    jobject fileDescriptor = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;"));
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");

    close((*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I")));
}

JNIEXPORT jstring JNICALL Java_com_eltenix_serial_SerialPort_nativeGetVersion(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "ElteNixCore 1.0");
}
