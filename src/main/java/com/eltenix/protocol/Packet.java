/*
 * Models one framed command for the serial link, in one of two modes chosen by the constructor.
 * Packets built from a command and data keep the command byte followed by the data in
 * bufferCmdDatas, with the mask and ack flag in fields, and array() assembles a fresh frame from
 * them on each call. Packets built from received bytes keep the whole frame in packBuffer, and
 * every accessor reads or writes that buffer in place whenever it is non-null. A retry counter
 * starting at 3 is counted down by needRepeat and checked by repeatFailed.
 */
package com.eltenix.protocol;

import android.os.SystemClock;

import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;

public class Packet extends Protocol {

    static int gMask = 1;
    /**
     * Default mask, the low 32 bits of elapsed real time in nanoseconds; it is consulted only
     * while packBuffer is null.
     */
    public int iMask;
    public int miDataLen;
    public byte byNeedAck;
    public byte byRepeatTime;
    byte[] bufferCmdDatas = null;
    byte[] packBuffer = null;

    public Packet(byte cmd, byte[] datas, int dataLen) {
        iMask = (int)SystemClock.elapsedRealtimeNanos();
        miDataLen = 0;
        byNeedAck = 0;
        byRepeatTime = 3;
        bufferCmdDatas = null;
        packBuffer = null;

        // One extra slot holds the command byte at index 0, so 4 data bytes need a 5-byte array.
        // setDataLen must run before setData, because setData copies getDataLen() bytes.
        int iLen = dataLen + 1;
        bufferCmdDatas = new byte[iLen];

        if (bufferCmdDatas == null) {
            LogUtils.LOGE("Packet", "Invalid data len:" + iLen);
            bufferCmdDatas = new byte[256];
        }

        setCmd(cmd);
        setDataLen(dataLen);
        setData(datas);
    }

    public Packet(byte dataLen) {
        iMask = (int)SystemClock.elapsedRealtimeNanos();
        miDataLen = 0;
        byNeedAck = 0;
        byRepeatTime = 3;
        bufferCmdDatas = null;
        packBuffer = null;
        int iLen = dataLen + 1;
        bufferCmdDatas = new byte[iLen];

        if (bufferCmdDatas == null) {
            LogUtils.LOGE("Packet", "Invalid data len:" + iLen);
            bufferCmdDatas = new byte[256];
        }

        setDataLen(dataLen);
    }

    public Packet(byte[] packet, int packetLen) {
        iMask = (int)SystemClock.elapsedRealtimeNanos();
        miDataLen = 0;
        byNeedAck = 0;
        byRepeatTime = 3;
        bufferCmdDatas = null;
        packBuffer = null;
        // The data length follows from the frame length: a 12-byte frame carries 12 - 10 = 2 data
        // bytes, so the ack flag is read from offset 8 + 2 = 10. That is why setDataLen runs
        // before POS_ACK() is used.
        packBuffer = new byte[packetLen];
        setDataLen(packetLen - MIN_PACKET_LEN);
        System.arraycopy(packet, 0, packBuffer, 0, packetLen);
        byNeedAck = packBuffer[POS_ACK()];
    }

    /**
     * Decrements first: from 3, the calls return true three times (2, 1, 0) and false from the
     * fourth call on (-1).
     */
    public boolean needRepeat() {
        return --byRepeatTime >= 0;
    }

    /**
     * True once needRepeat has been called three times, since the counter then sits at 0.
     */
    public boolean repeatFailed() {
        return byRepeatTime <= 0;
    }

    public int getMask() {
        return (packBuffer != null) ? XUtils.getInt(packBuffer, POS_MASK) : iMask;
    }

    public void setMask(int iMask) {
        if (packBuffer != null)
            XUtils.putInt(packBuffer, POS_MASK, iMask);
        else
            this.iMask = iMask;
    }

    public byte getCmd() {
        return (packBuffer != null) ? packBuffer[POS_CMD] : bufferCmdDatas[0];
    }

    public void setCmd(byte byCmd) {
        if (packBuffer != null) {
            packBuffer[POS_CMD] = byCmd;
        } else {
            bufferCmdDatas[0] = byCmd;
        }

    }

    public byte[] getData() {
        byte[] cmdData = new byte[getDataLen()];

        if (packBuffer != null) {
            System.arraycopy(packBuffer, POS_DATA, cmdData, 0, getDataLen());
        } else {
            // bufferCmdDatas holds the command byte first, data follows it
            System.arraycopy(bufferCmdDatas, 1, cmdData, 0, getDataLen());
        }

        return cmdData;
    }

    public void setData(byte[] byData) {
        if (packBuffer != null) {
            System.arraycopy(byData, 0, packBuffer, POS_DATA, getDataLen());
        } else {
            System.arraycopy(byData, 0, bufferCmdDatas, 1, getDataLen());
        }
    }

    public int getDataLen() {
        return miDataLen;
    }

    public void setDataLen(int iDataLen) {
        miDataLen = iDataLen;
    }


    public boolean getNeedAck() {
        return byNeedAck != 0;
    }

    public void setNeedAck(byte byNeedAck) {
        this.byNeedAck = byNeedAck;
    }

    public boolean isAckPacket() {
        return getCmd() == ACK;
    }

    private int POS_ACK() {
        return POS_DATA + miDataLen;
    }

    private int POS_CHECKSUM() {
        return POS_ACK() + 1;
    }

    /**
     * In received mode this refreshes the ack and checksum bytes in place and returns the stored
     * buffer itself, so the caller shares it with this packet.
     */
    public byte[] array() {
        if (packBuffer != null) {
            packBuffer[POS_ACK()] = byNeedAck;
            packBuffer[POS_CHECKSUM()] = calCheckSum(packBuffer, MIN_PACKET_LEN + getDataLen());
            return packBuffer;
        } else {
            // A frame is 10 bytes plus data. The content-length byte leaves out the 4 wrapper
            // bytes, so 2 data bytes give a 12-byte frame with 8 in that byte.
            int iPacketLen = MIN_PACKET_LEN + miDataLen;
            byte[] buffer = new byte[iPacketLen];
            buffer[POS_HEAD1] = HEAD1;
            buffer[POS_HEAD2] = HEAD2;
            int maskLen = iPacketLen - WRAPPER_LEN;
            buffer[POS_CONTENT_LEN] = (byte) (0xFF & maskLen);
            XUtils.putInt(buffer, POS_MASK, iMask);
            // Copies the command byte and the data together, starting at offset 7.
            System.arraycopy(bufferCmdDatas, 0, buffer, POS_CMD, miDataLen + 1);
            buffer[POS_ACK()] = byNeedAck;
            // The checksum sums every byte before the last slot, so it must be written after all
            // other fields.
            buffer[POS_CHECKSUM()] = calCheckSum(buffer, MIN_PACKET_LEN + getDataLen());
            return buffer;
        }
    }
}
