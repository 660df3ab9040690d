/*
 * Stand-in for the audio DSP on I2C, which this machine does not have. It keeps and logs what
 * AudioPlatform tells it: the input, the volumes, the mutes and the effect parameters.
 */
package com.eltenix.audio;

import android.util.SparseIntArray;

import com.eltenix.common.LogUtils;

public class AudioDevice {
    private static final String TAG = "AudioDevice";

    public final int mMaxVolume;
    public boolean mPowerOn;
    public int mInput = -1;
    public int mVolume;
    public int mMediaVolumePercent;
    public boolean mMixer;
    public boolean mSoftMute;
    public boolean mFixMute;
    public SparseIntArray mParams = new SparseIntArray();

    public AudioDevice(int type, int bus, int address, int minVolume, int maxVolume, Object listener) {
        mMaxVolume = maxVolume;
        LogUtils.LOGD(TAG, "type:" + type + " bus:" + bus + " address:" + address + " volume:" + minVolume + ".." + maxVolume);
    }

    public void powerOn() {
        mPowerOn = true;
        LogUtils.LOGD(TAG, "powerOn");
    }

    public void setVolume(int volume) {
        mVolume = volume;
        LogUtils.LOGD(TAG, "setVolume:" + volume);
    }

    public void setParam(int id, int value) {
        mParams.put(id, value);
        LogUtils.LOGD(TAG, "setParam:" + id + "=" + value);
    }

    public void setMediaVolumePercent(int percent) {
        mMediaVolumePercent = percent;
        LogUtils.LOGD(TAG, "setMediaVolumePercent:" + percent);
    }

    public void setMixer(boolean enable) {
        mMixer = enable;
        LogUtils.LOGD(TAG, "setMixer:" + enable);
    }

    public void setSoftMute(boolean mute) {
        mSoftMute = mute;
        LogUtils.LOGD(TAG, "setSoftMute:" + mute);
    }

    /**
     * Moves to another input, from the old level to the new one.
     */
    public void switchChannelTo(int input, int lastdb, int curdb) {
        mInput = input;
        mVolume = curdb;
        LogUtils.LOGD(TAG, "switchChannelTo:" + input + " " + lastdb + "->" + curdb);
    }

    public void setChannelVolume(int lastdb, int curdb) {
        mVolume = curdb;
        LogUtils.LOGD(TAG, "setChannelVolume:" + lastdb + "->" + curdb);
    }

    /**
     * Mutes at the level db, or unmutes to it.
     */
    public void setFixMute(int db, boolean mute) {
        mFixMute = mute;
        if (!mute) {
            mVolume = db;
        }
        LogUtils.LOGD(TAG, "setFixMute:" + mute + " at " + db);
    }
}
