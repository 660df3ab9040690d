/*
 * Models the DSP's effect parameters as bounded values tagged with a numeric id. The id picks both
 * the label used in logs and the check that set applies. getBalanceFadeCombine packs two signed
 * bytes into the single int that the BALANCE_FADE branch of set unpacks and checks.
 */
package com.eltenix.audio;

/**
 * One effect parameter of the DSP. Balance and fade share one value: balance in the high byte,
 * fade in the low byte, each within min..max.
 */
public class AudioEffectParam extends AudioInc.Value {

    public static class Id {
        public static final int EFFECT = 1;
        public static final int NAVI_MIX = 14;
        public static final int BASS = 21;
        public static final int MIDDLE = 22;
        public static final int TREBLE = 23;
        public static final int BALANCE_FADE = 24;
        public static final int LOUDNESS = 27;

        /**
         * An id outside the listed ones still gets a label, e.g. 30 gives "ID_30".
         */
        public static String getName(int id) {
            switch (id) {
                case EFFECT:
                    return "ID_EFFECT";
                case NAVI_MIX:
                    return "ID_NAVI_MIX";
                case BASS:
                    return "ID_BASS";
                case MIDDLE:
                    return "ID_MIDDLE";
                case TREBLE:
                    return "ID_TREBLE";
                case BALANCE_FADE:
                    return "ID_BALANCE_FADE";
                case LOUDNESS:
                    return "ID_LOUDNESS";
                default:
                    return "ID_" + id;
            }
        }
    }

    public int mId;
    private boolean mReadOnly;

    /**
     * A parameter with no bounds.
     */
    public AudioEffectParam(int id, boolean readOnly) {
        // Bounds at the int limits mean the base check never refuses a value for this parameter.
        super(Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        mId = id;
        mReadOnly = readOnly;
    }

    /**
     * A stored value out of bounds leaves the default.
     */
    public AudioEffectParam(int id, int min, int max, int def, int value) {
        // The base constructor makes def both the default and the current value, so the set call
        // below replaces it only when value passes the check; mReadOnly stays false here.
        super(min, max, def);
        mId = id;
        set(value);
    }

    @Override
    public boolean set(int value) {
        if (mId != Id.BALANCE_FADE) {
            return super.set(value);
        }
        // The casts sign-extend each byte, so 0xF907 unpacks to balance -7 and fade 7.
        int balance = (byte) (value >> 8), fade = (byte) value;
        if (balance < mMin || balance > mMax || fade < mMin || fade > mMax) {
            return false;
        }
        // The whole int is stored as given, including any bits above the low 16.
        mValue = value;
        return true;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public String getName() {
        return Id.getName(mId);
    }

    /**
     * Masking each part to one byte keeps a negative balance from spilling into the high bits,
     * e.g. (-7, 7) gives 0xF907.
     */
    public static int getBalanceFadeCombine(int balance, int fade) {
        return ((balance & 0xFF) << 8) | (fade & 0xFF);
    }
}
