/*
 * Caches a bit mask from a system property and tests single category bits in it; updateDebug
 * rereads the property so later changes take effect.
 */
package com.eltenix.common;

import android.os.SystemProperties;

public class LogDebug {

	public static final String PROPERTY_DEBUG = "persist.eltenix.serial.debug";
	private static final int DEBUG_NULL = 0;
	private static final int DEBUG_WRITE = 1;
	private static final int DEBUG_READ = 2;
	private static final int DEBUG_ICS = 4;
	private static final int DEBUG_PURE = 8;
	/**
	 * An unset property gives 0, which turns every check off.
	 */
	private static int DEBUG = SystemProperties.getInt(PROPERTY_DEBUG, DEBUG_NULL);

	public static void updateDebug(){
		DEBUG = SystemProperties.getInt(PROPERTY_DEBUG, DEBUG_NULL);
	}
	
	public static final boolean IS_DEBUG_WRITE(){
		return (DEBUG & DEBUG_WRITE) != 0;
	}
	public static final boolean IS_DEBUG_READ(){
		return (DEBUG & DEBUG_READ) != 0;
	}
	public static final boolean IS_DEBUG_ICS(){
		return (DEBUG & DEBUG_ICS) != 0;
	}
	/**
	 * A mask of 9 enables write and pure only.
	 */
	public static final boolean IS_DEBUG_PURE(){
		return (DEBUG & DEBUG_PURE) != 0;
	}
}
