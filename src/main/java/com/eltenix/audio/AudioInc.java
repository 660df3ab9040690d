/*
 * Holds the shared audio types. These are Android's stream numbers as an enum, the bounded Value
 * that volumes, channel compensations and effect parameters extend, and the DSP channel numbers
 * with their log names. Value.set is the single bounds check the subclasses build on.
 */
package com.eltenix.audio;

public class AudioInc {

    /**
     * Android's stream numbers.
     */
    public enum JacAudioStream {
        STREAM_VOICE_CALL(0),
        STREAM_SYSTEM(1),
        STREAM_RING(2),
        STREAM_MUSIC(3),
        STREAM_ALARM(4),
        STREAM_NOTIFICATION(5),
        STREAM_BLUETOOTH_SCO(6),
        STREAM_SYSTEM_ENFORCED(7),
        STREAM_DTMF(8),
        STREAM_TTS(9),
        STREAM_ACCESSIBILITY(10);

        public int nativeInt;
        /**
         * Ordered by nativeInt so nativeToType can index directly; a number outside 0..10 throws
         * ArrayIndexOutOfBoundsException.
         */
        private static JacAudioStream[] sTypes = {STREAM_VOICE_CALL, STREAM_SYSTEM, STREAM_RING,
                STREAM_MUSIC, STREAM_ALARM, STREAM_NOTIFICATION, STREAM_BLUETOOTH_SCO,
                STREAM_SYSTEM_ENFORCED, STREAM_DTMF, STREAM_TTS, STREAM_ACCESSIBILITY};

        public static JacAudioStream nativeToType(int ni) {
            return sTypes[ni];
        }

        JacAudioStream(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * A value kept within min..max; set refuses anything outside.
     */
    public static class Value {
        public int mMin;
        public int mMax;
        public int mDefault;
        public int mValue;

        /**
         * The starting value also becomes the default.
         */
        public Value(int min, int max, int value) {
            mMin = min;
            mMax = max;
            mDefault = value;
            mValue = value;
        }

        public boolean set(int value) {
            // Bounds are inclusive: with 0..15, both 0 and 15 pass, while 16 fails and leaves
            // mValue as it was.
            if (value < mMin || value > mMax) {
                return false;
            }
            mValue = value;
            return true;
        }
    }

    public static class Stream extends Value {
        public int mstream;

        public Stream(int stream, int min, int max, int value) {
            super(min, max, value);
            mstream = stream;
        }

        public static String getName(int stream) {
            // The range test keeps nativeToType inside its array, so 11 gives "STREAM_11" instead
            // of throwing.
            return stream >= 0 && stream <= JacAudioStream.STREAM_ACCESSIBILITY.nativeInt
                    ? JacAudioStream.nativeToType(stream).name() : "STREAM_" + stream;
        }
    }

    /**
     * A DSP channel and its volume compensation.
     */
    public static class Channel extends Value {
        public static final int CHANNEL_PHONE = 0;
        public static final int CHANNEL_MEDIA = 3;
        public static final int CHANNEL_GIS = 10;
        public static final int CHANNEL_BT = 11;
        public static final int CHANNEL_AUX = 12;
        public static final int CHANNEL_RADIO = 13;
        public static final int CHANNEL_TV = 14;

        public int mId;

        public Channel(int id, int min, int max, int value) {
            super(min, max, value);
            mId = id;
        }

        /**
         * With equal bounds only one value passes set.
         */
        public boolean isReadOnly() {
            return mMin == mMax;
        }

        /**
         * Aux and radio come in from outside the ARM, through their own DSP inputs.
         */
        public static boolean IsExternalChannel(int channel) {
            return channel == CHANNEL_AUX || channel == CHANNEL_RADIO;
        }

        public static String getName(int channel) {
            switch (channel) {
                case CHANNEL_PHONE:
                    return "CHANNEL_PHONE";
                case CHANNEL_MEDIA:
                    return "CHANNEL_MEDIA";
                case CHANNEL_GIS:
                    return "CHANNEL_GIS";
                case CHANNEL_BT:
                    return "CHANNEL_BT";
                case CHANNEL_AUX:
                    return "CHANNEL_AUX";
                case CHANNEL_RADIO:
                    return "CHANNEL_RADIO";
                case CHANNEL_TV:
                    return "CHANNEL_TV";
                default:
                    // Unlisted numbers still get a label, e.g. 5 gives "CHANNEL_5".
                    return "CHANNEL_" + channel;
            }
        }
    }
}
