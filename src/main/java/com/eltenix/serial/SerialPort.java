/*
 * Opens a serial device through the ElteNixCore native library and wraps the returned descriptor
 * in one input stream and one output stream that share it. Writes and reads go straight to those
 * streams and report failure through return values rather than exceptions.
 */
package com.eltenix.serial;

import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
	
	private static final String TAG = "SerialPort";
	public FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

	public SerialPort(String tty, int baudrate) throws SecurityException, IOException{
		this(new File(tty), baudrate);
	}
	
	public SerialPort(String tty, int baudrate, int flags) throws SecurityException, IOException{
		this(new File(tty), baudrate, flags);
	}
	
	public SerialPort(File device, int baudrate) throws SecurityException, IOException {
		this(device, baudrate, 0);        
	}

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// A null descriptor is turned into an IOException, so a port that constructs successfully
		// always has both streams.
		mFd = nativeOpen(device.getAbsolutePath(), baudrate, flags);	
		if (mFd == null) {
			LogUtils.LOGE(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
	}

	/**
	 * Logs the bytes as hex when write debugging is on, and returns false if the stream throws.
	 */
	public boolean Write(byte[] data) {

        try {
            if (LogDebug.IS_DEBUG_WRITE()) {
                LogUtils.LOGE(TAG, "Write:" + XUtils.ByteArrToHex(data));
            }

            mFileOutputStream.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * Returns the stream's byte count, or -1 at end of stream. After an IOException it returns 0,
	 * which callers cannot tell apart from a zero-length read.
	 */
	public int Read(byte[] buffer, int off, int len){

        try {
            return mFileInputStream.read(buffer, off, len);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
	}

	public native static FileDescriptor nativeOpen(String path, int baudrate, int flags);
	public native void nativeClose();
	public native static String nativeGetVersion();
	
	static{
		// Runs when the class loads, so the native methods are bound before any constructor calls
		// nativeOpen.
		System.loadLibrary("ElteNixCore");
	}
	
}
