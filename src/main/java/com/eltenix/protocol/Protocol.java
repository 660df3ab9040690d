/*
 * Defines the frame layout and helpers shared by every packet. A frame holds two head bytes 0xEE
 * 0xFA, a content-length byte, a 4-byte mask, the command, the data, an ack byte and a closing
 * checksum byte. Packet builds on these offsets, and each instance also carries a timer started
 * when it is created.
 */
package com.eltenix.protocol;

import android.os.SystemClock;

public class Protocol {

    public static final int POS_HEAD1 = 0;
    public static final int POS_HEAD2 = POS_HEAD1 + 1;

    public static final int POS_CONTENT_LEN = POS_HEAD2 + 1;
    public static final int POS_MASK = POS_CONTENT_LEN + 1;
    public static final int POS_CMD = POS_MASK + 4;
    public static final int POS_DATA = POS_CMD + 1;

    /**
     * Span of the header before the length byte, which is the two head bytes.
     */
    public static final int HEAD_LEN = POS_CONTENT_LEN;

    public static final int WRAPPER_LEN = 4;
    public static final int MIN_PACKET_LEN = 10;
    public static final byte HEAD1 = (byte) 0xEE;
    public static final byte HEAD2 = (byte) 0xFA;
    public static final byte ACK = (byte) 0xC0;

    public static int getMinPacketLen() {
        return MIN_PACKET_LEN;
    }

    public static short getHead() {
        return makeHead(HEAD1, HEAD2);
    }

    public static short makeHead(byte head1, byte head2) {
        // Packs head1 into the high byte, so the default head gives 0xEEFA, which is negative as a
        // short.
        int head = (((head1 & 0xFF) << 8) | (head2 & 0xFF)) & 0xffff;
        return (short) head;
    }

    public static boolean isValidPacket(byte[] packet, int iPacketLen) {
        return (packet[iPacketLen - 1] == calCheckSum(packet, iPacketLen));
    }

    /**
     * Inverse of the length byte written by Packet.array(): a stored 8 gives a 12-byte frame.
     */
    public static int getPacketLen(byte[] packet) {
        return (packet[POS_CONTENT_LEN] & 0xFF) + WRAPPER_LEN;
    }

    public static int getPacketLen(byte[] buffer, int off) {
        return (buffer[POS_CONTENT_LEN+off] & 0xFF) + WRAPPER_LEN;
    }

    /**
     * Adds the signed bytes before the last position and keeps only the low 8 bits, so the result
     * equals an unsigned byte sum modulo 256.
     */
    public static byte calCheckSum(byte[] packet, int iPacketLen) {

        int iCheckSum = 0;

        for (int iPos = 0; iPos < iPacketLen - 1; ++iPos) {
            iCheckSum += packet[iPos];
        }

        return (byte) (iCheckSum & 0xff);
    }

    /**
     * Time out check.
     */
    public static final int TIME_OUT = 100;
    private long lTimestamp = SystemClock.uptimeMillis();

    /**
     * Returns true at most once per window. When more than 100 ms have passed since the last reset
     * it restarts the timer; otherwise it leaves the timer running.
     */
    public boolean isTimeOut() {
        long  lDuration = SystemClock.uptimeMillis() - lTimestamp;

        if (lDuration > TIME_OUT) {
            lTimestamp = SystemClock.uptimeMillis();
            return true;
        }

        return false;
    }
}
