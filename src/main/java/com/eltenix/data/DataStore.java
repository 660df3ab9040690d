/*
 * Reads and writes device settings stored as Android system properties under persist.eltenix keys.
 * Each getter returns a built-in default when its property is unset. Writes that go through
 * setProp are skipped while the static bLock flag is set by Disable, and they resume after Enable;
 * every caller in the process shares that flag. setUpgrade calls SystemProperties.set directly, so
 * its write happens even while writes are disabled.
 */
package com.eltenix.data;

import android.content.Context;
import android.os.SystemProperties;

public class DataStore {
	private Context context;
	private static boolean bLock=false;

    /**
     * This is the four-letter text "null", not a Java null. It serves as a default and as the
     * cleared upgrade marker, so callers must compare it with equals.
     */
    public static final String NULL = "null";

    //文本数据
    public static final String PERSIST_KEY_SOURCE = "persist.eltenix.source";
    public static final String PERSIST_KEY_AUTOPLAY = "persist.eltenix.autoplay";
    public static final String PERSIST_KEY_MOUNTSTEADY = "persist.eltenix.mountsteady";
    public static final String PERSIST_KEY_GISMIX = "persist.eltenix.gpsmix";
    public static final String PERSIST_KEY_BRAKEWARN = "persist.eltenix.brakewarn";
    public static final String PERSIST_KEY_MCUBC = "persist.eltenix.mcu_bc";
    public static final String PERSIST_KEY_MCUVER = "persist.eltenix.mcu_version";
    public static final String PERSIST_KEY_GPSVISIBLE = "persist.eltenix.gps_visible";
    public static final String PERSIST_KEY_NAVIDELAY = "persist.eltenix.gps_delay";
    public static final String PERSIST_KEY_SHUTDOWN = "persist.eltenix.shutdowndelay";
    public static final String PERSIST_KEY_STANDBY = "persist.eltenix.standbydelay";
    public static final String PERSIST_KEY_RESETDURATION = "persist.eltenix.resetduration";
    public static final String PERSIST_KEY_REBOOTDURATION = "persist.eltenix.rebootduration";
    public static final String PERSIST_KEY_REBOOT_SYSTEM = "persist.eltenix.reboot.reason";

    /**
     * Fallbacks for the shutdown, standby, reset and reboot getters when their properties have
     * never been set.
     */
    public static final int SHUTDOWN_DELAY = 30;
    public static final int STANDBY_DELAY = 180;
    public static final int RESET_DELAY = 900;
    public static final int REBOOT_DURATION = 120;
    public static final String REBOOT_SYSTEM_UPGRADE = "upgrade";

	public DataStore(Context context) {
		this.context = context;
	}

	public static void Disable() {
		bLock=true;
	}

	public static void Enable() {
		bLock=false;
	}

	/**
	 * value.toString is called only when unlocked; in that case a null value throws
	 * NullPointerException before anything is written.
	 */
	private static void setProp(String key, Object value) {
		if (!bLock) {
			SystemProperties.set(key, value.toString());
		}
	}

	public static void setLastSource(String audio_id){
	    setProp(PERSIST_KEY_SOURCE, audio_id);
    }

    public static String getLastSource(){
	    // Returns an empty string if no source has been saved yet.
	    return SystemProperties.get(PERSIST_KEY_SOURCE, "");
    }

	public static boolean getAutoPlay(){
	    return SystemProperties.getBoolean(PERSIST_KEY_AUTOPLAY, true);
    }

    public static int getShutdownDelay(){
	    return SystemProperties.getInt(PERSIST_KEY_SHUTDOWN, SHUTDOWN_DELAY);
    }

	public static int getGisMix(){
		return SystemProperties.getInt(PERSIST_KEY_GISMIX, 0);
	}

	public static boolean getBrakeWarnEnable(){
	    return SystemProperties.getBoolean(PERSIST_KEY_BRAKEWARN, false);
    }

    public static boolean isMcuBackCar(){
	    return SystemProperties.getBoolean(PERSIST_KEY_MCUBC, false);
    }

    public static int getStandbyTimeDelay(){
	    return SystemProperties.getInt(PERSIST_KEY_STANDBY, STANDBY_DELAY);
    }

    public static int getResetTimeDelay(){
	    return SystemProperties.getInt(PERSIST_KEY_RESETDURATION, RESET_DELAY);
    }

    public static int getRebootDuration(){
	    return SystemProperties.getInt(PERSIST_KEY_REBOOTDURATION, REBOOT_DURATION);
    }

    /**
     * Unlike the other setters this is an instance method, yet it writes through the same static
     * lock check.
     */
    public void setMcuVersion(String version){
	    setProp(PERSIST_KEY_MCUVER, version);
    }

    public static void setGpsVisible(String mGPS){
	    setProp(PERSIST_KEY_GPSVISIBLE, mGPS);
    }

    /**
     * Reads the key that setGpsVisible writes and returns the text "null" when it is unset.
     */
    public static String getGpsPath(){
	    return SystemProperties.get(PERSIST_KEY_GPSVISIBLE, NULL);
    }

    public static int getNaviDelay(){
	    return SystemProperties.getInt(PERSIST_KEY_NAVIDELAY, 200);
    }

    /**
     * True only when the reason property is exactly "upgrade"; an unset property reads as "null"
     * and gives false.
     */
    public static boolean isUnderUpgrade(){
        return SystemProperties.get(PERSIST_KEY_REBOOT_SYSTEM, NULL).equals(REBOOT_SYSTEM_UPGRADE);
    }

    public static void setUpgrade(boolean isUpgrade){
        // Clearing stores the text "null", which isUnderUpgrade treats the same as an unset
        // property.
        String target = NULL;
        if (isUpgrade){
            target = REBOOT_SYSTEM_UPGRADE;
        }
        SystemProperties.set(PERSIST_KEY_REBOOT_SYSTEM, target);
    }
}
