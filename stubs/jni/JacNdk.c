/*
 * Stand-in for the GPIO and touch-panel half of libElteNixCore (com.eltenix.ndk.JacNdk), whose
 * pins this machine does not have. Pins are kept in memory: a pin reads back what was written
 * to it, and high (1) until then.
 */
#include <jni.h>
#include <stdio.h>

#define PIN_COUNT 256

static jint pin_value[PIN_COUNT];
static jboolean pin_written[PIN_COUNT];

JNIEXPORT jboolean JNICALL Java_com_eltenix_ndk_JacNdk_nativeWriteGPIO(JNIEnv *env, jobject thiz, jint pin, jint value)
{
    if (pin < 0 || pin >= PIN_COUNT)
        return JNI_FALSE;
    pin_value[pin] = value;
    pin_written[pin] = JNI_TRUE;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_eltenix_ndk_JacNdk_nativeReadGPIO(JNIEnv *env, jobject thiz, jint pin)
{
    if (pin < 0 || pin >= PIN_COUNT)
        return -1;
    return pin_written[pin] ? pin_value[pin] : 1;
}

JNIEXPORT jboolean JNICALL Java_com_eltenix_ndk_JacNdk_nativeDisableTp(JNIEnv *env, jobject thiz, jint value)
{
    printf("JacNdk: touch panel %s\n", value ? "disabled" : "enabled");
    fflush(stdout);
    return JNI_TRUE;
}
