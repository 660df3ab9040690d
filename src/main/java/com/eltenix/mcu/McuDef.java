/*
 * Holds the message codes and Bundle keys used to pass MCU command packets, builds a packet Bundle
 * from a command byte, its data, length, ack flag and mask, and logs a command with its data as
 * hex.
 */
package com.eltenix.mcu;

import android.os.Bundle;

import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;

public class McuDef {

    public static final int MSG_REGISTER = 1;
    public static final int MSG_UNREGISTER = 2;
    public static final int MSG_MCU_DATA = 3;
    public static final int MSG_MONOPOLY = 4;

    /**
     * Each packet field is read back under the same key it was stored with, so these keys must
     * stay unique.
     */
    public static final String BUNDLE_KEY_NAME = "bundle_key_name";
    public static final String BUNDLE_KEY_CMD = "bundle_key_cmd";
    public static final String BUNDLE_KEY_ARR = "bundle_key_arr";
    public static final String BUNDLE_KEY_LEN = "bundle_key_len";
    public static final String BUNDLE_KEY_ACK = "bundle_key_ack";
    public static final String BUNDLE_KEY_MASK = "bundle_key_mask";
    public static final String BUNDLE_KEY_MONOPOLY = "bundle_key_monopoly";

    /**
     * No check ties byDataLen to the array size; both are stored as given.
     */
    public static Bundle newPacketBundle(byte byCmd, byte[] byCmdDatas, int byDataLen,
            boolean bNeedAck, int iMask) {
        Bundle param = new Bundle();
        param.putByte(BUNDLE_KEY_CMD, byCmd);
        param.putByteArray(BUNDLE_KEY_ARR, byCmdDatas);
        param.putInt(BUNDLE_KEY_LEN, byDataLen);
        param.putBoolean(BUNDLE_KEY_ACK, bNeedAck);
        param.putInt(BUNDLE_KEY_MASK, iMask);
        return param;
    }

    /**
     * Logs at error level under tag "Cmd&Data": the command byte, a space, then byDataLen data
     * bytes from index 0.
     */
    public static void LogHex(String strDescription, byte byCmd, byte[]byCmdDatas, int byDataLen) {
        String strLog = XUtils.Byte2Hex(byCmd) + " ";
        strLog+=XUtils.ByteArrToHex(byCmdDatas,0,byDataLen);
        LogUtils.LOGE("Cmd&Data", strDescription + ": " + strLog);
    }
}
