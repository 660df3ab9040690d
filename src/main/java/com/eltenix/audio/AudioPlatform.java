/*
 * Drives the audio DSP device from channel and stream changes. switchAudioTo decides whether to
 * change the input line or only the output volume, and posts that work to a handler as messages
 * that carry InputChannel snapshots. Each snapshot holds the target level (stream volume plus
 * channel compensation from AudioInfo) and the level of the route active when the snapshot was
 * built, so the device receives both the old and the new level. init() must run first: until the
 * device exists, switchAudioTo returns false and the handler cases and setters do nothing.
 * mAudioChannel, mInputChannel and mStreamType track the current route and are updated on the
 * calling thread after the messages are posted.
 */
package com.eltenix.audio;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.eltenix.utils.Logcat;

public class AudioPlatform implements Handler.Callback {
    private final static int MIN_VOLUME = 0;
    private final static int MAX_VOLUME = 40;

    private AudioInfo mAudioInfo;
    private AudioDevice mAudioDevice;

    /**
     * Bound to the looper of the thread that constructs this object; all device calls made from
     * messages run there.
     */
    private Handler mWorkHandler;

    private final static int AUDIO_DSP_I2C_INDEX = 0;

    private static final int MSG_AUDIO_SWICTH_TO = 0;
    private static final int MSG_AUDIO_VOLUME_TO = 1;
    private static final int MSG_AUDIO_SEMUTE_TO = 2;
    private static final int MSG_AUDIO_UNMUTE_TO = 3;

    // 当前通道
    private int mAudioChannel = 66;
    /**
     * -1 means no stream has been applied, which makes the next non-zero switchAudioTo send a
     * volume change.
     */
    private int mStreamType = -1;

    /**
     * Levels are computed when the snapshot is built, not when its message is handled.
     */
    public class InputChannel {
        public static final int MAIN_NONE_IN = 0X0;
        public static final int MAIN_ARM_IN = 0X1;

        public static final int MAIN_RADIO_IN = 0X2;
        public static final int MAIN_AUX_IN = 0X3;
        public static final int MAIN_FREE_IN = 0X4;

        public int mcurdb = 0;
        public int mlastdb = 0;
        public int mChannel = 0;

        public InputChannel(int id, int channel, int stream) {
            mChannel = id;
            mcurdb = getRealdb(channel, stream);
            // Built before switchAudioTo updates mAudioChannel, so this is the level of the route
            // being left.
            mlastdb = getRealdb(mAudioChannel, mStreamType);
        }

        /**
         * Stream volume plus channel offset: stream 10 with offset -2 gives 8, and unknown ids
         * contribute 0.
         */
        public int getRealdb(int channel, int stream) {
            return mAudioInfo.getStreamVolumeValue(stream) + mAudioInfo.getCompensationVolumeValue(channel);
        }
    }

    // 当前输入线路
    private int mInputChannel = 0;

    public AudioPlatform(AudioInfo info) {
        mAudioInfo = info;
        mWorkHandler = new Handler(this);
    }

    /**
     * Must be called before any routing; the device is created with 40 as its maximum-volume
     * argument and powered on.
     */
    public void init() {
        // power on audio platform
        mAudioDevice = new AudioDevice(1, 0, 0, 0, MAX_VOLUME, null);
        if (mAudioDevice != null) {
            mAudioDevice.powerOn();
            Logcat.d("init audio DSP finished");
        }
    }

    /**
     * 通用调节输入线路和音量接口
     */
    public boolean switchAudioTo(int channel, int stream, int durationHint) {
        // 检查设备号
        if (mAudioDevice == null) {
            Logcat.d("mAudioDevice = null");
            return false;
        }

        // Drops pending volume and mute steps so a stale level from an earlier call cannot arrive
        // after this one.
        mWorkHandler.removeMessages(MSG_AUDIO_VOLUME_TO);
        mWorkHandler.removeMessages(MSG_AUDIO_SEMUTE_TO);

        // On this path mAudioChannel and mInputChannel keep their previous values.
        if (durationHint == 0) { // 只有loss音量为0
            if (AudioInc.Channel.IsExternalChannel(channel)) {
                mWorkHandler.sendMessage(Message.obtain(mWorkHandler, MSG_AUDIO_SWICTH_TO, new InputChannel(InputChannel.MAIN_FREE_IN, channel, stream)));
            } else {
                Logcat.d("loss--> " + AudioInc.Channel.getName(channel));
                // Leaving a voice call queues the mute first, then restores the music level of the
                // current route; the unmute follows 1000 ms later.
                if (stream == AudioManager.STREAM_VOICE_CALL) {
                    setInternalShortMute(1000);
                    mWorkHandler.sendMessage(Message.obtain(mWorkHandler, MSG_AUDIO_VOLUME_TO, new InputChannel(mInputChannel, mAudioChannel, AudioManager.STREAM_MUSIC)));
                }
                // Resetting the stream type forces the next non-zero call to resend a volume
                // level.
                mStreamType = -1;
            }
        } else {
            // 1.添加需要调节输入线路的通道
            if (needSwitchChannel(channel, stream)) {
                Logcat.d(AudioInc.Channel.getName(channel));
                // 切换线路，并且取消音量变化的消息。
                mWorkHandler.sendMessage(Message.obtain(mWorkHandler, MSG_AUDIO_SWICTH_TO, new InputChannel(getInputChannel(channel), channel, stream)));
            }
            // 2.调节输出音量
            else {
                if (mStreamType != stream) {
                    mStreamType = stream;
                    if (stream == AudioManager.STREAM_VOICE_CALL) {
                        // The voice-call volume is applied 2000 ms later, and any later
                        // switchAudioTo cancels it while it is still pending.
                        mWorkHandler.sendMessageDelayed(Message.obtain(mWorkHandler, MSG_AUDIO_VOLUME_TO, new InputChannel(mInputChannel, channel, stream)), 2000);
                    } else {
                        mWorkHandler.sendMessage(Message.obtain(mWorkHandler, MSG_AUDIO_VOLUME_TO, new InputChannel(mInputChannel, channel, stream)));
                        Logcat.d("channel is = " + AudioInc.Channel.getName(mAudioChannel) + " " + "need setvolume!");
                    }
                } else {
                    // The stream is unchanged, so no volume message is sent.
                    Logcat.d(AudioInc.Channel.getName(channel));
                    Logcat.d("last channel is = " + AudioInc.Channel.getName(mAudioChannel));
                }
            }

            // Updated only after the messages are built, so their snapshots still carry the old
            // route as mlastdb.
            mAudioChannel = channel;
            mInputChannel = getInputChannel(mAudioChannel);

        }
        return true;
    }

    /**
     * Returns false only when the current input is MAIN_ARM_IN and the new channel is not
     * external; for example, going from MAIN_RADIO_IN to an internal channel does need a switch.
     */
    private boolean needSwitchChannel(int channel, int stream) {
        boolean bAction = false;
        if (mInputChannel == InputChannel.MAIN_NONE_IN || AudioInc.Channel.IsExternalChannel(channel)) {
            bAction = true;
        }
        if (mInputChannel == InputChannel.MAIN_ARM_IN && AudioInc.Channel.IsExternalChannel(channel)) {
            bAction = true;
        }
        if (mInputChannel != InputChannel.MAIN_ARM_IN && !AudioInc.Channel.IsExternalChannel(channel)) {
            bAction = true;
        }
        return bAction;
    }

    public int getCurChannel() {
        return mAudioChannel;
    }

    public void setPhoneState(boolean bActive) {
        Logcat.d("setPhoneState = " + bActive);
    }

    /**
     * Adds the channel's compensation to the requested volume: 20 with an offset of -3 sends 17.
     */
    public void setVolume(int id, int volume) {
        if (mAudioInfo != null && mAudioDevice != null) {
            mAudioDevice.setVolume(volume + mAudioInfo.getCompensationVolumeValue(id));
            Logcat.d("setVolume" + volume + " " + mAudioInfo.getCompensationVolumeValue(id));
        }
    }

    public void setParam(int id, int value) {
        if (mAudioDevice != null) {
            mAudioDevice.setParam(id, value);
        }
    }

    public void setAnalogMediaVolumePercent(int percent) {
        if (mAudioDevice != null) {
            mAudioDevice.setMediaVolumePercent(percent);
        }
    }

    public void setAudioMixer(boolean enable) {
        if (mAudioDevice != null) {
            mAudioDevice.setMixer(enable);
        }
    }

    public void setMute(boolean mute) {
        Logcat.d("to " + mute);
        if (mAudioDevice != null) {
            mAudioDevice.setSoftMute(mute);
        }
    }

    /**
     * 安全短暂mute功能：主要是用于内部不噗噗噗的方案
     */
    public void setInternalShortMute(int muteDurationMs) {
        // Replaces any pending mute/unmute pair: the device mutes now at the current level and
        // unmutes after muteDurationMs at the music level of the current route.
        mWorkHandler.removeMessages(MSG_AUDIO_SEMUTE_TO);
        mWorkHandler.removeMessages(MSG_AUDIO_UNMUTE_TO);

        mWorkHandler.sendMessage(Message.obtain(mWorkHandler, MSG_AUDIO_SEMUTE_TO, new InputChannel(InputChannel.MAIN_NONE_IN, 0, 0)));
        mWorkHandler.sendMessageDelayed(Message.obtain(mWorkHandler, MSG_AUDIO_UNMUTE_TO, new InputChannel(mInputChannel, mAudioChannel, AudioManager.STREAM_MUSIC)), muteDurationMs);
    }

    /**
     * RADIO and AUX get their own input lines; every other channel, including unknown ids, maps to
     * MAIN_ARM_IN.
     */
    public int getInputChannel(int channel) {
        int inputChannel = 0;
        switch (channel) {
            case AudioInc.Channel.CHANNEL_RADIO:
                inputChannel = InputChannel.MAIN_RADIO_IN;
                break;
            case AudioInc.Channel.CHANNEL_AUX:
                inputChannel = InputChannel.MAIN_AUX_IN;
                break;
            default:
                inputChannel = InputChannel.MAIN_ARM_IN;
        }
        return inputChannel;
    }

    /**
     * Returning false lets Handler.dispatchMessage also call Handler.handleMessage, which does
     * nothing for this plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_SWICTH_TO: {
                if (mAudioDevice != null) {
                    InputChannel inputChannel = (InputChannel) msg.obj;
                    mAudioDevice.switchChannelTo(inputChannel.mChannel, inputChannel.mlastdb, inputChannel.mcurdb);
                }
                break;
            }
            case MSG_AUDIO_VOLUME_TO: {
                if (mAudioDevice != null) {
                    InputChannel inputChannel = (InputChannel) msg.obj;
                    mAudioDevice.setChannelVolume(inputChannel.mlastdb, inputChannel.mcurdb);
                }
                break;
            }
            case MSG_AUDIO_SEMUTE_TO: {
                if (mAudioDevice != null) {
                    Logcat.d("setSoftMute to true");
                    InputChannel inputChannel = (InputChannel) msg.obj;
                    // The mute uses the level captured as mlastdb, while the unmute below uses the
                    // target mcurdb.
                    mAudioDevice.setFixMute(inputChannel.mlastdb, true);
                }
                break;
            }
            case MSG_AUDIO_UNMUTE_TO: {
                if (mAudioDevice != null) {
                    Logcat.d("setSoftMute to false");
                    InputChannel inputChannel = (InputChannel) msg.obj;
                    mAudioDevice.setFixMute(inputChannel.mcurdb, false);
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
}
