/*
 * Decodes frames sent by the MCU: parse switches on the command byte and passes the payload to a
 * decoder. The decoder turns the bytes into booleans, enums or numbers and calls the listener
 * registered through the matching setter. Listeners are optional, and each decoder does nothing
 * while its listener is null or the payload is shorter than it reads. Command 0x1f carries a
 * packed bit field that feeds the power, brake and lamp listeners at once. Exceptions from
 * decoding or from listeners are caught and printed in parse, so a bad frame does not reach the
 * caller.
 */
package com.eltenix.protocol;

import android.annotation.SuppressLint;

import com.eltenix.common.LogAsyncWriter;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.key.KeyDef;

public class McuParse extends CmdDef {

    private static final String TAG = "McuParse";
    /**
     * Each listener stays null until its setter runs; setting null again turns the matching
     * commands into no-ops.
     */
    private PowerListener mPowerListener;
    private BatteryListener mBatteryListener;
    private BrakeListener mBrakeListener;
    private BackCarListener mBackCarListener;
    private MuteListener mMuteListener;
    private SystemTimeListener mSystemTimeListener;
    private McuVersionListener mMcuVersionListener;
    private LampListener mLampListener;
    private KeyListener mKeyListener;
    private WheelKeyLearnListener mWheelKeyLearnListener;

    public void setPowerListener(PowerListener powerListener) {
        this.mPowerListener = powerListener;
    }

    public void setBatteryListener(BatteryListener batteryListener) {
        this.mBatteryListener = batteryListener;
    }

    public void setBrakeListener(BrakeListener brakeListener) {
        this.mBrakeListener = brakeListener;
    }

    public void setBackCarListener(BackCarListener backCarListener) {
        this.mBackCarListener = backCarListener;
    }

    public void setMuteListener(MuteListener muteListener) {
        this.mMuteListener = muteListener;
    }

    public void setSystemTimeListener(SystemTimeListener systemTimeListener) {
        this.mSystemTimeListener = systemTimeListener;
    }

    public void setMcuVersionListener(McuVersionListener mcuVersionListener) {
        this.mMcuVersionListener = mcuVersionListener;
    }

    public void setLampListener(LampListener lampListener) {
        this.mLampListener = lampListener;
    }

    public void setKeyListener(KeyListener listener) {
        this.mKeyListener = listener;
    }

    public void setWheelKeyLearnListener(WheelKeyLearnListener listener) {
        this.mWheelKeyLearnListener = listener;
    }

    /**
     * Only a first byte of exactly 1 reports on, and 0, 2 or any other value reports off. Brake,
     * back car, mute and lamp differ: they treat any nonzero byte as true.
     */
    private void _parsePower(byte[] datas, int len) throws Exception {
        if (null != mPowerListener && datas != null && len > 0) {
            mPowerListener.updatePower(datas[0] == 1);
        }
    }

    /**
     * Only 0 and 1 are mapped; any other first byte produces no callback.
     */
    private void _parseBattery(byte[] datas, int len) throws Exception {
        if (null != mBatteryListener && datas != null && len > 0) {
            if (datas[0] == 0) {
                mBatteryListener.updateBattery(BatteryState.BATTERY_LOW);
            } else if (datas[0] == 1) {
                mBatteryListener.updateBattery(BatteryState.BATTERY_HIGH);
            }
        }
    }

    private void _parseBrake(byte[] datas, int len) throws Exception {
        if (null != mBrakeListener && datas != null && len > 0) {
            mBrakeListener.onBrake(datas[0] != 0);
        }
    }

    private void _parseBackCar(byte[] datas, int len) throws Exception {
        if (null != mBackCarListener && datas != null && len > 0) {
            mBackCarListener.onBackCar(datas[0] != 0);
        }
    }

    private void _parseMute(byte[] datas, int len) throws Exception {
        if (null != mMuteListener && datas != null && len > 0) {
            mMuteListener.onMute(datas[0] != 0);
        }
    }

    /**
     * The first byte selects the payload: 0 is a date and needs five bytes, and 1 is a time and
     * needs four. Any other selector, or a shorter payload, is ignored.
     */
    private void _parseSystemTime(byte[] datas, int len) throws Exception {
        if (null != mSystemTimeListener && datas != null) {
            if (datas[0] == 0 && len >= 5) {
                // The year is sent as two bytes, century then year; for example, 20 and 24 give
                // 2024.
                int year = datas[1] * 100 + datas[2];
                // The month arrives 1-based and is passed on 0-based, so 3 becomes 2; a month of 0
                // is clamped to 0 rather than going to -1.
                int mon = datas[3] - 1;
                if (mon < 0) {
                    mon = 0;
                }
                mSystemTimeListener.updateSystemDate(year, mon, datas[4]);
            } else if (datas[0] == 1 && len >= 4) {
                mSystemTimeListener.updateSystemTime(datas[1], datas[2], datas[3]);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void _parseMcuVersion(byte[] datas, int len) throws Exception {
        if (null != mMcuVersionListener && datas != null && len > 0) {
            // The whole array is decoded as text with the platform default charset, regardless of
            // len.
            mMcuVersionListener.updateMcuVersion(new String(datas, 0, datas.length));
        }
    }

    private void _parseLamp(byte[] datas, int len) throws Exception {
        if (null != mLampListener && datas != null && len > 0) {
            mLampListener.onLamp(datas[0] != 0);
        }
    }

    /**
     * Needs two bytes, key type then action, each mapped through KeyDef's nativeToType.
     */
    private void _parseKey(byte[] datas, int len) throws Exception {
        if (null != mKeyListener && datas != null && len > 1) {
            mKeyListener.onKeyClick(KeyDef.KeyType.nativeToType(datas[0]), KeyDef.KeyAction.nativeToType(datas[1]));
        }
    }

    private void _parseWheelLearning(byte[] datas, int len) throws Exception {
        if (null != mWheelKeyLearnListener && datas != null && len > 2) {
            // Byte 0 is the learn state and byte 2 the key type; byte 1 is not read. A state above
            // 8 makes LearnState.nativeToType throw, which parse catches.
            mWheelKeyLearnListener.updateLeaningResult(KeyDef.KeyType.nativeToType(datas[2]), LearnState.nativeToType(datas[0]));
        }
    }

    /**
     * Decodes the MCU state bit field (bit 7 down to bit 1) and reports it to the listeners.
     */
    private void _parseMcuState(byte[] datas, int len) throws Exception {
        // Bit 7 is power, 6 brake, 5 back car, 4 lamp, 3 display, 2 mute and 1 heartbeat, and bit
        // 0 is not read. For example, 0xA4 sets power, back car and mute. Only power, brake and
        // lamp reach listeners; the other bits are only logged.
        if (datas != null && len > 0) {
            int state = XUtils.Byte2Int(datas[0]);
            boolean bPower = getBitBool(state, 7);
            boolean bBrake = getBitBool(state, 6);
            boolean bBackCar = getBitBool(state, 5);
            boolean bLamp = getBitBool(state, 4);
            boolean bDisplay = getBitBool(state, 3);
            boolean bMute = getBitBool(state, 2);
            boolean bBeat = getBitBool(state, 1);
            LogUtils.LOGE(TAG, "Mcu Initialize State: data[0]:" + XUtils.Byte2Hex(datas[0]) + " state:" + state + " acc:" + bPower + " brake:" + bBrake
                    + " backcar:" + bBackCar + " lamp:" + bLamp + " display:" + bDisplay + " mute:" + bMute + " heartbeat:" + bBeat);
            if (mPowerListener != null) {
                mPowerListener.updatePower(bPower);
            }
            if (mBrakeListener != null) {
                mBrakeListener.onBrake(bBrake);
            }
            if (mLampListener != null) {
                mLampListener.onLamp(bLamp);
            }
            // Sent after the state callbacks, so the power listener already has the new power
            // state when the feedback call arrives.
            if (mPowerListener != null) {
                mPowerListener.updateArmReadyFeedBack();
            }
        }
    }

    /**
     * Masks one bit and shifts it down to 0 or 1; for example, state 0x20 with pos 5 gives 32 >> 5
     * = 1. Bits 0 to 7 are the same whether or not the byte was sign-extended, so either form
     * gives the same answer.
     */
    private int getBitInt(int state, int pos) {
        return (state & (1 << pos)) >> pos;
    }

    private boolean getBitBool(int state, int pos) {
        return getBitInt(state, pos) == 1;
    }

    /**
     * data_len is passed to each decoder as the payload length; cmd is a byte, so every case
     * constant must fit in a signed byte.
     */
    public void parse(byte cmd, byte[] datas, int data_len) {
        try {
            switch (cmd) {
                case CMD_M2A_POWER: {
                    _parsePower(datas, data_len);
                    break;
                }
                case CMD_M2A_BATTERY: {
                    _parseBattery(datas, data_len);
                    break;
                }
                case CMD_M2A_BRAKE: {
                    _parseBrake(datas, data_len);
                    break;
                }
                case CMD_M2A_BACKCAR: {
                    _parseBackCar(datas, data_len);
                    break;
                }
                case CMD_M2A_MUTE: {
                    _parseMute(datas, data_len);
                    break;
                }
                case CMD_M2A_TIME: {
                    _parseSystemTime(datas, data_len);
                    break;
                }
                case CMD_M2A_VERSION: {
                    _parseMcuVersion(datas, data_len);
                    break;
                }
                case CMD_M2A_LAMP: {
                    _parseLamp(datas, data_len);
                    break;
                }
                case CMD_M2A_KEY: {
                    _parseKey(datas, data_len);
                    break;
                }
                case CMD_M2A_WHEEL_SET: {
                    _parseWheelLearning(datas, data_len);
                    break;
                }
                case 0x1f: {
                    _parseMcuState(datas, data_len);
                    break;
                }
                // The payload is written as text to the async log under the tag JacMcu; a null
                // payload throws here and is caught below.
                case 0x2f:
                    LogAsyncWriter.LOGW("JacMcu", new String(datas, 0, datas.length));
                    break;
                // These commands are accepted with no action so that they are not logged as
                // unknown.
                case CMD_M2A_UPGRADE_MCU:
                case CMD_M2A_UPGRADE_CFG:
                case CMD_M2A_CAN:
                case CMD_M2A_WHEEL_INFO:
                    break;
                default:
                    LogUtils.LOGE(TAG, "parse: unknown cmd:" + XUtils.Byte2Hex(cmd));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface PowerListener {
        void updatePower(boolean ignition);

        void updateArmReadyFeedBack();
    }

    /**
     * nativeToType indexes sTypes directly, so it accepts only 0 and 1 and throws for anything
     * else; _parseBattery compares the bytes instead of calling it.
     */
    public enum BatteryState {
        /**
         * 电池电压异常回调
         */
        BATTERY_LOW(0x00), BATTERY_HIGH(0x01);

        private static BatteryState[] sTypes = {BATTERY_LOW, BATTERY_HIGH};
        public int nativeInt;

        public static BatteryState nativeToType(int ni) {
            return sTypes[ni];
        }

        BatteryState(int ni) {
            nativeInt = ni;
        }
    }

    public interface BatteryListener {
        void updateBattery(BatteryState batteryState);
    }

    public interface BrakeListener {
        void onBrake(boolean brake);
    }

    public interface BackCarListener {
        void onBackCar(boolean backCar);
    }

    public interface MuteListener {
        void onMute(boolean mute);
    }

    public interface SystemTimeListener {
        void updateSystemTime(int hour, int minute, int second);

        void updateSystemDate(int year, int month, int day);
    }

    public interface McuVersionListener {
        void updateMcuVersion(String version);
    }

    public interface LampListener {
        void onLamp(boolean lamp);
    }

    public interface KeyListener {
        void onKeyClick(KeyDef.KeyType keyType, KeyDef.KeyAction keyAction);
    }

    public interface WheelKeyLearnListener {
        void updateLeaningResult(KeyDef.KeyType keyType, LearnState learnState);
    }

    /**
     * sTypes lists the constants in value order, so nativeToType(ni) returns the constant whose
     * nativeInt is ni for 0 to 8. A new constant must be placed at its value's index in sTypes,
     * and values outside the array throw.
     */
    public enum LearnState {
        LEARN_IDLE(0x00),
        LEARN_START(0x01),
        LEARN_UNDER(0x02),
        LEARN_FAILED_AD_INVALID(0x03),
        LEARN_FAILED_AD_SAME(0x04),
        LEARN_FAILED_AD_DYN(0x05),
        LEARN_FAILED_AD_TIMEOUT(0x06),
        LEARN_FAILED_KEY_INVALID(0x07),
        LEARN_SUCCESS(0x08);
        private static LearnState[] sTypes = {
                LEARN_IDLE,
                LEARN_START,
                LEARN_UNDER,
                LEARN_FAILED_AD_INVALID,
                LEARN_FAILED_AD_SAME,
                LEARN_FAILED_AD_DYN,
                LEARN_FAILED_AD_TIMEOUT,
                LEARN_FAILED_KEY_INVALID,
                LEARN_SUCCESS
        };
        public int nativeInt;

        public static LearnState nativeToType(int ni) {
            return sTypes[ni];
        }

        LearnState(int ni) {
            nativeInt = ni;
        }
    }
}
