/*
 * Serves the audio calls: volume, focus, mute, call state and effect parameters. Each change is
 * first checked and stored in AudioInfo, then pushed to AudioPlatform, which is built on the same
 * AudioInfo. The constructor also registers this object as AudioInfo's callback. mStreamType
 * records the stream that last gained focus, and setStreamVolume drives the DSP only for that
 * stream.
 */
package com.eltenix.audio;

import android.content.Context;
import android.media.AudioManager;

import com.eltenix.audio.AudioInc.JacAudioStream;
import com.eltenix.utils.Logcat;

/**
 * The audio side of the service: AudioInfo keeps the values, AudioPlatform drives the DSP, and the
 * binder serves the effect parameters to clients.
 */
public class AudioImpl extends IAudioImpl.Stub implements AudioInfo.AudioInfoCallback {
    private AudioInfo mAudioInfo;
    private AudioPlatform mAudioPlatform;
    /**
     * Stays at music until a focus gain names another stream.
     */
    private int mStreamType = AudioManager.STREAM_MUSIC;

    public AudioImpl(Context context) {
        mAudioInfo = new AudioInfo(context);
        mAudioPlatform = new AudioPlatform(mAudioInfo);
        mAudioInfo.setAudioInfoCallback(this);
    }

    @Override
    public void setAudioEffectParam(int id, int value) {
        // Goes straight to the platform and skips AudioInfo's check and store, unlike setParam
        // below.
        mAudioPlatform.setParam(id, value);
    }

    public void loadDefault() {
        mAudioPlatform.init();
    }

    /**
     * The channel a page plays on; other pages play on the ARM's media channel, calls on the phone
     * channel.
     */
    private int getPageChannel(String page, int stream) {
        switch (page) {
            case "fm":
                return AudioInc.Channel.CHANNEL_RADIO;
            case "avin":
                return AudioInc.Channel.CHANNEL_AUX;
            case "a2dp":
                return AudioInc.Channel.CHANNEL_BT;
            case "dtv":
                return AudioInc.Channel.CHANNEL_TV;
            case "gps":
                return AudioInc.Channel.CHANNEL_GIS;
            default:
                // Pages other than the five above land here, e.g. "music" on STREAM_MUSIC gives
                // CHANNEL_MEDIA, and any page on STREAM_VOICE_CALL gives CHANNEL_PHONE.
                return stream == AudioManager.STREAM_VOICE_CALL ? AudioInc.Channel.CHANNEL_PHONE : AudioInc.Channel.CHANNEL_MEDIA;
        }
    }

    /**
     * durationHint is AudioManager's focus change: a gain is above 0, a loss below.
     */
    public void onAudioFocus(int durationHint, int stream, String page) {
        Logcat.d("onAudioFocus:" + durationHint + " stream:" + stream + " page:" + page);
        // Only a gain moves mStreamType; after a loss the last focused stream is kept.
        if (durationHint > 0) {
            mStreamType = stream;
        }
        // A loss is passed on as 0, so the platform only ever sees a hint of 0 or more.
        mAudioPlatform.switchAudioTo(getPageChannel(page, stream), stream, Math.max(durationHint, 0));
    }

    public void onCallActive(boolean bActive) {
        mAudioPlatform.setPhoneState(bActive);
    }

    public void setMute(boolean bMute) {
        mAudioPlatform.setMute(bMute);
    }

    public boolean adjustStreamVolume(JacAudioStream stream, int adjustFlag) {
        // A stream with no stored bounds refuses every adjustment with false.
        AudioInc.Stream param = mAudioInfo.getStream(stream.nativeInt);
        if (param == null) {
            return false;
        }
        switch (adjustFlag) {
            case AudioManager.ADJUST_RAISE:
                // Clamped so that raising at the top stays at mMax, e.g. 15 of 0..15 stays 15;
                // setStreamVolume still runs and rewrites the same value.
                return setStreamVolume(stream, Math.min(param.mValue + 1, param.mMax));
            case AudioManager.ADJUST_LOWER:
                return setStreamVolume(stream, Math.max(param.mValue - 1, param.mMin));
            default:
                // Any other flag changes nothing but still reports success.
                return true;
        }
    }

    /**
     * The DSP follows the volume of the stream that holds the focus.
     */
    public boolean setStreamVolume(JacAudioStream stream, int index) {
        if (!mAudioInfo.setStreamVolume(stream.nativeInt, index)) {
            return false;
        }
        if (stream.nativeInt == mStreamType) {
            // The volume goes to the channel the platform is on now, not to a channel derived from
            // the stream.
            mAudioPlatform.setVolume(mAudioPlatform.getCurChannel(), index);
        }
        // The change is reported even when the DSP was left alone because the stream lacked focus.
        mAudioInfo.EventVolChanage();
        return true;
    }

    public int getStreamMaxVolume(JacAudioStream stream) {
        return mAudioInfo.getStream(stream.nativeInt).mMax;
    }

    public int getStreamMinVolume(JacAudioStream stream) {
        return mAudioInfo.getStream(stream.nativeInt).mMin;
    }

    public int getStreamVolume(JacAudioStream stream) {
        return mAudioInfo.getStream(stream.nativeInt).mValue;
    }

    public int getStreamType() {
        return mStreamType;
    }

    @Override
    public boolean setParam(int id, int value) {
        // AudioInfo checks the bounds and stores the value; on a refusal the DSP is not touched.
        if (!mAudioInfo.setParam(id, value, true)) {
            return false;
        }
        // Sends the stored value rather than the argument, so the DSP always matches what
        // AudioInfo holds.
        mAudioPlatform.setParam(id, mAudioInfo.getParam(id).mValue);
        return true;
    }

    @Override
    public int getParam(int id) {
        AudioEffectParam param = mAudioInfo.getParam(id);
        // An unknown id reads as 0.
        return param != null ? param.mValue : 0;
    }
}
