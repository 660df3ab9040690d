/*
 * Declares GPIO read and write and nativeDisableTp as native calls into ElteNixCore, which loads
 * when the class initializes.
 */
package com.eltenix.ndk;

public class JacNdk {
    static {
        System.loadLibrary("ElteNixCore");
    }

    public native boolean nativeWriteGPIO(int pin, int value);
    public native long nativeReadGPIO(int pin);
    public native boolean nativeDisableTp(int value);
}
