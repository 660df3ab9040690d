/*
 * Holds the audio settings the platform layer reads: per-stream volumes kept in Settings.System,
 * per-channel compensation offsets, equalizer gain arrays by mode, and audio effect parameters
 * persisted through GlobaldataManager. The constructor fills the stream and compensation tables
 * with presets, then overwrites the stream values from system settings. Effect parameters exist
 * only after the core-service-ready broadcast arrives. At that point the receiver builds them from
 * stored values and pushes them to the registered AudioInfoCallback through apply(). Stream values
 * are written back by saveStreamVolumes, which EventVolChanage defers by one second on the
 * handler, and effect values are written back by setParam with bsave or by saveEffectParam.
 */
package com.eltenix.audio;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.eltenix.BaseManager;
import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.globallib.globaldatamanager.GlobaldataManager;
import com.eltenix.utils.Logcat;

public class AudioInfo {
    private Context mContext;
    private final ContentResolver mContentResolver;

    private GlobaldataManager mGlobaldataManager = null;
    /**
     * Gain arrays per equalizer mode, stored and handed back as the same array reference; this
     * class never fills them itself.
     */
    private SparseArray<int[]> mEqGains = new SparseArray<int[]>();
    /**
     * Effect parameters keyed by AudioEffectParam id; empty until the ready broadcast, so getParam
     * and setParam find nothing before then.
     */
    private SparseArray<AudioEffectParam> mParams = new SparseArray<AudioEffectParam>();
    /**
     * Stream entries keyed by AudioManager stream type, each built by addStreamVolume with
     * arguments 0 and 40 and a preset of 10.
     */
    private SparseArray<AudioInc.Stream> mStreamVolumes = new SparseArray<AudioInc.Stream>();
    private SparseArray<AudioInc.Channel> mCompensationVolumes = new SparseArray<AudioInc.Channel>();

    public static final String STR_STREAM_MUSIC = "eltenix_stream_music";
    public static final String STR_STREAM_PHONE = "eltenix_stream_phone";
    public static final String STR_STREAM_RING = "eltenix_stream_ring";

    /**
     * Receives effect values pushed by apply(); it should be set before the ready broadcast,
     * because apply skips the push while it is null.
     */
    public interface AudioInfoCallback {
        void setAudioEffectParam(int id, int value);
    }

    private AudioInfoCallback mAudioInfoCallback;

    private static final int SAVE_STREAM_VOL = 0;
    private static final int SAVE_PARAMS_VAL = 1;
    private static final int SAVE_COMPENSATION_VOL = 2;

    /**
     * Must be constructed on a thread with a Looper, because the mMsgHandler field initializer
     * runs before this body and the no-argument Handler constructor binds to the current thread's
     * looper.
     */
    public AudioInfo(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        // Entries must exist before loading, since loadmStreamVolumes only iterates over
        // registered streams and never adds new ones.
        initStreamVolumes();
        loadmStreamVolumes();
        initCompensationVolumes();
        loadmCompensationVolumes();

        // Effect parameters are only created once this broadcast is received; until then apply and
        // saveEffectParam have nothing to work on.
        IntentFilter f = new IntentFilter();
        f.addAction(BaseManager.ELTENIX_CORE_SERVICE_READY);
        mContext.registerReceiver(mListener, f);
    }

    private void initStreamVolumes() {

        // add stream params.

        addStreamVolume(AudioManager.STREAM_MUSIC);
        addStreamVolume(10);
        addStreamVolume(AudioManager.STREAM_VOICE_CALL);
        addStreamVolume(AudioManager.STREAM_RING);
    }

    private void initCompensationVolumes() {

        // add compensation params.
        addCompensationVolume(AudioInc.Channel.CHANNEL_PHONE);
        addCompensationVolume(AudioInc.Channel.CHANNEL_MEDIA);
        addCompensationVolume(AudioInc.Channel.CHANNEL_GIS);
        addCompensationVolume(AudioInc.Channel.CHANNEL_BT);
        addCompensationVolume(AudioInc.Channel.CHANNEL_AUX);
        addCompensationVolume(AudioInc.Channel.CHANNEL_RADIO);
        addCompensationVolume(AudioInc.Channel.CHANNEL_TV);
    }

    public void loadmCompensationVolumes() {
        try {
            int paramCount = mCompensationVolumes.size();
            for (int i = 0; i < paramCount; i++) {
                AudioInc.Channel param = mCompensationVolumes.valueAt(i);
                if (!param.isReadOnly()) {
                    Logcat.d("param " + AudioInc.Channel.getName(param.mId) + " = " + param.mValue);
                    mCompensationVolumes.put(param.mId, param);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each stream's saved value from Settings.System under the key from getStrForUser,
     * falling back to the entry's default when the key is absent; an exception stops the remaining
     * streams but is only printed.
     */
    public void loadmStreamVolumes() {
        try {
            // load stream params value.
            int paramCount = mStreamVolumes.size();
            for (int i = 0; i < paramCount; i++) {
                AudioInc.Stream param = mStreamVolumes.valueAt(i);
                int index = android.provider.Settings.System.getInt(mContentResolver, getStrForUser(param.mstream), param.mDefault);
                // A stored -1 leaves the preset value in place.
                if (index != -1) {
                    param.mValue = index;
                    // Any value outside 5..15 (including 0) is replaced with 10: a stored 3
                    // becomes 10, 12 stays 12, and 20 becomes 10.
                    param.mValue = param.mValue == 0 ? 10 : param.mValue;
                    param.mValue = param.mValue > 15 ? 10 : param.mValue;
                    param.mValue = param.mValue < 5 ? 10 : param.mValue;
                    Logcat.d("param " + AudioInc.Channel.getName(param.mstream) + " = " + param.mValue);
                    mStreamVolumes.put(param.mstream, param);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a stream type to its Settings.System key; only music, voice call and ring have keys of
     * their own.
     */
    public String getStrForUser(int stream) {
        String strValue = "";
        switch (stream) {
            case AudioManager.STREAM_MUSIC:
                strValue = STR_STREAM_MUSIC;
                break;
            case AudioManager.STREAM_VOICE_CALL:
                strValue = STR_STREAM_PHONE;
                break;
            case AudioManager.STREAM_RING:
                strValue = STR_STREAM_RING;
                break;
        }
        return strValue;
    }

    public void saveCompensationVolumes() {
        try {
            int paramCount = mCompensationVolumes.size();
            for (int i = 0; i < paramCount; i++) {
                AudioInc.Channel param = mCompensationVolumes.valueAt(i);
                Logcat.d("param " + AudioInc.Channel.getName(param.mId) + " = " + param.mValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes every stream entry's in-memory value to Settings.System under its getStrForUser key;
     * it normally runs on the handler one second after EventVolChanage.
     */
    public void saveStreamVolumes() {
        try {
            // save stream params value.
            int paramCount = mStreamVolumes.size();
            for (int i = 0; i < paramCount; i++) {
                AudioInc.Stream param = mStreamVolumes.valueAt(i);
                android.provider.Settings.System.putInt(mContentResolver, getStrForUser(param.mstream), param.mValue);
                Logcat.d("param " + AudioInc.Channel.getName(param.mstream) + " = " + param.mValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call for the same stream replaces the existing entry, including any value already
     * loaded.
     */
    private void addStreamVolume(int stream) {
        int preVolume = 10;
        mStreamVolumes.put(stream, new AudioInc.Stream(stream, 0, 40, preVolume));
        Logcat.d(AudioInc.Stream.getName(stream) + ":" + preVolume + " dB");
    }

    /**
     * Registers a channel with arguments -6 and 6 and a preset of 0, so every channel starts with
     * no offset.
     */
    private void addCompensationVolume(int channel) {
        int preVolume = 0;
        mCompensationVolumes.put(channel, new AudioInc.Channel(channel, -6, 6, preVolume));
        Logcat.d(AudioInc.Channel.getName(channel) + ":" + preVolume + " dB");
    }


    /**
     * Returns 0 for an unregistered stream; AudioPlatform adds this result to the compensation
     * offset as if it were a real level.
     */
    public int getStreamVolumeValue(int stream) {
        int ivolume = 0;
        try {
            AudioInc.Stream stream1 = mStreamVolumes.get(stream);
            if (stream1 != null) {
                ivolume = stream1.mValue;
                Logcat.d(AudioInc.Stream.getName(stream) + ":" + ivolume + " dB");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ivolume;
    }

    /**
     * Unknown channels yield 0, meaning no offset is added to the stream volume.
     */
    public int getCompensationVolumeValue(int channel) {
        int ivolume = 0;
        try {
            AudioInc.Channel channel1 = mCompensationVolumes.get(channel);
            if (channel1 != null) {
                ivolume = channel1.mValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ivolume;
    }

    /**
     * Returns true only when the stream exists and its set() accepts the value; the change stays
     * in memory until saveStreamVolumes runs.
     */
    public boolean setStreamVolume(int stream, int value) {
        boolean bRet = false;
        try {
            AudioInc.Stream param = mStreamVolumes.get(stream);
            if (param != null) {
                if (param.set(value)) {
                    bRet = true;
                    Logcat.d(AudioInc.Stream.getName(stream) + ":" + value + " dB");
                }
            } else {
                Logcat.d("Can not found stream " + AudioInc.Stream.getName(stream));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Returns the live entry or null; changes made to it show up directly in getStreamVolumeValue.
     */
    public AudioInc.Stream getStream(int stream) {
        return mStreamVolumes.get(stream);
    }

    /**
     * Same contract as setStreamVolume; the value is held in memory only.
     */
    public boolean setCompensationVolume(int channel, int value) {
        boolean bRet = false;
        try {
            AudioInc.Channel param = mCompensationVolumes.get(channel);
            if (param != null) {
                if (param.set(value)) {
                    bRet = true;
                }
            } else {
                Logcat.d("Can not found channel " + AudioInc.Channel.getName(channel));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public void setAudioInfoCallback(AudioInfoCallback callback) {
        mAudioInfoCallback = callback;
    }

    /**
     * Updates an effect parameter in memory; when bsave is set, bass, middle, treble, balance/fade
     * or loudness are also written to GlobaldataManager, and other ids are not persisted here.
     */
    public boolean setParam(int id, int value, boolean bsave) {
        AudioEffectParam param = getParam(id);
        if (param != null) {
            if (param.set(value)) {
                Logcat.d("setParam bsave=" + bsave + " id=" + id + " value=" + value);
            }
            // Persistence runs even when set() rejected the value, so it writes whatever value the
            // parameter still holds.
            if (bsave){
                switch (id) {
                    // audio effect
                    case AudioEffectParam.Id.BASS:
                        mGlobaldataManager.setBass(param.mValue);
                        break;
                    case AudioEffectParam.Id.MIDDLE:
                        mGlobaldataManager.setMiddle(param.mValue);
                        break;
                    case AudioEffectParam.Id.TREBLE:
                        mGlobaldataManager.setTreble(param.mValue);
                        break;
                    case AudioEffectParam.Id.BALANCE_FADE:
                        mGlobaldataManager.setBalanceFade(param.mValue);
                        break;
                    case AudioEffectParam.Id.LOUDNESS:
                        mGlobaldataManager.setLoudness(param.mValue);
                        break;
                }
                Logcat.d("param " + AudioEffectParam.Id.getName(param.mId) + " = " + param.mValue);
            }
            // Returns true whenever the id exists, whether or not set() accepted the value.
            return true;
        }
        Logcat.d("Can not found audio param " + AudioEffectParam.Id.getName(id));
        return false;
    }

    // save data
    public void saveEffectParam() {
        // Writes the five storable effect values to GlobaldataManager; if the manager is not
        // created yet (before the ready broadcast), it returns on the first entry without writing
        // any.
        try {
            int paramCount = mParams.size();
            for (int i = 0; i < paramCount; i++) {
                AudioEffectParam param = mParams.valueAt(i);
                if (mGlobaldataManager==null){
                    Logcat.d("mGlobaldataManager == null");
                    return;
                }
                switch (param.mId) {
                    case AudioEffectParam.Id.BASS:
                        mGlobaldataManager.setBass(param.mValue);
                        break;
                    case AudioEffectParam.Id.MIDDLE:
                        mGlobaldataManager.setMiddle(param.mValue);
                        break;
                    case AudioEffectParam.Id.TREBLE:
                        mGlobaldataManager.setTreble(param.mValue);
                        break;
                    case AudioEffectParam.Id.BALANCE_FADE:
                        mGlobaldataManager.setBalanceFade(param.mValue);
                        break;
                    case AudioEffectParam.Id.LOUDNESS:
                        mGlobaldataManager.setLoudness(param.mValue);
                        break;
                }
                Logcat.d("param " + AudioEffectParam.Id.getName(param.mId) + " = " + param.mValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null argument is ignored, and an id that is already present keeps its existing object, so
     * a repeated ready broadcast does not overwrite values changed since the first one.
     */
    public void addParam(AudioEffectParam param) {
        if (param == null) {
            return;
        }
        int id = param.mId;
        if (getParam(id) == null) {
            mParams.put(param.mId, param);
        }
    }

    public AudioEffectParam getParam(int id) {
        return mParams.get(id);
    }

    /**
     * Returns null for a mode that was never set.
     */
    public int[] getEqGains(int eqMode) {
        return mEqGains.get(eqMode);
    }

    public void setEqGains(int eqMode, int[] gains) {
        mEqGains.put(eqMode, gains);
    }

    // apply
    public void apply() {
        // Pushes every writable parameter to the callback in ascending id order, because
        // SparseArray keeps its keys sorted.
        int paramCount = mParams.size();
        for (int i = 0; i < paramCount; i++) {
            AudioEffectParam param = mParams.valueAt(i);
            if (!param.isReadOnly()) {
                Logcat.d(param.getName() + ": " + param.mValue);
                if (mAudioInfoCallback != null) {
                    mAudioInfoCallback.setAudioEffectParam(param.mId, param.mValue);
                }
            }
        }
    }

    /**
     * Each call posts its own message, so three quick calls lead to three saves, each about one
     * second after its own call.
     */
    public void EventVolChanage() {
        mMsgHandler.sendEmptyMessageDelayed(SAVE_STREAM_VOL, 1000);
    }

    /**
     * Runs the save routines on the looper of the thread that created this object.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_STREAM_VOL:
                    saveStreamVolumes();
                    break;

                case SAVE_PARAMS_VAL:
                    saveEffectParam();
                    break;

                case SAVE_COMPENSATION_VOL:
                    saveCompensationVolumes();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };


    //==============Values of Audio==============

    private static final int MIN_ALARM = 0;
    private static final int MAX_ALARM = 100;
    private static final int DEF_LOUDNESS = 0;

    private static final int MIN_LOUDNESS = -15;
    private static final int MAX_LOUDNESS = 0;
    private static final int MIN_BASS_MIDDLE_TREBLE = -15;
    private static final int MAX_BASS_MIDDLE_TREBLE = 15;
    private static final int DEFAULT_BASS_MIDDLE_TREBLE = 0;
    private static final int MIN_BALANCE_FADE = -7;
    private static final int MAX_BALANCE_FADE = 7;
    private static final int DEFAULT_BALANCE_FADE = 0;

    /**
     * On the core-service-ready action, creates GlobaldataManager once, adds the effect parameters
     * seeded from its stored values together with the range constants above, and then applies
     * them.
     */
    private BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logcat.d("action = " + action);
            if (action.equals(BaseManager.ELTENIX_CORE_SERVICE_READY)) {
                // The manager is kept across broadcasts; only the first broadcast creates it.
                if (mGlobaldataManager == null) {
                    Logcat.d("mGlobaldataManager == null ");
                    mGlobaldataManager = new GlobaldataManager(context, null, ContentData.TAB_COMMON_SETTINGS);
                }
                addParam(new AudioEffectParam(AudioEffectParam.Id.EFFECT, false));

                addParam(new AudioEffectParam(AudioEffectParam.Id.NAVI_MIX,
                        MIN_ALARM, MAX_ALARM, 10, mGlobaldataManager.getCommNaviMix()));
                addParam(new AudioEffectParam(AudioEffectParam.Id.BALANCE_FADE,
                        MIN_BALANCE_FADE, MAX_BALANCE_FADE,
                        AudioEffectParam.getBalanceFadeCombine(DEFAULT_BALANCE_FADE, DEFAULT_BALANCE_FADE),
                        mGlobaldataManager.getBalanceFade()));
                addParam(new AudioEffectParam(AudioEffectParam.Id.LOUDNESS, MIN_LOUDNESS, MAX_LOUDNESS,
                        DEF_LOUDNESS, mGlobaldataManager.getLoudness()));
                addParam(new AudioEffectParam(AudioEffectParam.Id.BASS, MIN_BASS_MIDDLE_TREBLE, MAX_BASS_MIDDLE_TREBLE,
                        DEFAULT_BASS_MIDDLE_TREBLE, mGlobaldataManager.getBass()));
                addParam(new AudioEffectParam(AudioEffectParam.Id.MIDDLE, MIN_BASS_MIDDLE_TREBLE,
                        MAX_BASS_MIDDLE_TREBLE, DEFAULT_BASS_MIDDLE_TREBLE, mGlobaldataManager.getMiddle()));
                addParam(new AudioEffectParam(AudioEffectParam.Id.TREBLE, MIN_BASS_MIDDLE_TREBLE,
                        MAX_BASS_MIDDLE_TREBLE, DEFAULT_BASS_MIDDLE_TREBLE, mGlobaldataManager.getTreble()));

                // Runs after all parameters are added, so the callback receives the full set in a
                // single pass.
                apply();
            }

        }
    };
}
