/*
 * Connects an app to an MCU over one serial port through four worker threads that pass packets
 * along queues. Send2Mcu queues outgoing packets for the writer, which writes them and records
 * each packet that needs an ack in mMapHistory under its mask. The reader cuts the byte stream
 * into packets: acks go to the monitor, and everything else goes to AppClient. The monitor clears
 * acked history entries and, on a 50 ms slice, either requeues timed-out packets at the front of
 * the writer queue or drops them. AppClient queues any requested ack ahead of pending sends and
 * then passes the packet to the callback. Init starts the threads and DeInit stops them and closes
 * the port.
 */
package com.eltenix.mcu;

import android.os.SystemClock;

import com.eltenix.common.ListThread;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.protocol.Packet;
import com.eltenix.protocol.Protocol;
import com.eltenix.serial.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The caller supplies the port path and baud rate here. Nothing is opened until Init.
 */
public class McuSerial {
    public interface AppCallback {
        void Send2App(byte cmd, byte[] data, byte nDataLen, int iMask);
    }

    /**
     * Stays null until Init. AppClient checks it and skips delivery while it is null.
     */
    private AppCallback callback = null;
    private String TAG = "McuSerial";
    /**
     * The writer and AppClient threads each wait up to this many milliseconds for a signal, then
     * recheck their queue and isRuning.
     */
    public final static int TIME_OUT = 5000;

    // shared by the writer, which adds, and the monitor, which removes
    private ConcurrentSkipListMap<Long, Object> mMapHistory = new ConcurrentSkipListMap<>();
    private SerialPort mSerial = null;

    /**
     * The thread objects are created with the instance, so a second Init would call start again on
     * threads that are already started.
     */
    private MonitorThread monitorThread = new MonitorThread();
    private AppClient appClient = new AppClient();
    private SerialWriteThread mcuWriter = new SerialWriteThread();
    private SerialReadThread mcuReader = new SerialReadThread();

    private String mSerialPort;
    private int mSerialBandrate;

    public McuSerial(String port, int bandrate) {
        mSerialPort = port;
        mSerialBandrate = bandrate;
        try {
            // The log tag becomes the last path segment, so "/dev/ttyS1" gives "ttyS1". A port
            // with no slash gives lastIndexOf -1, so the whole name is kept.
            TAG = port.substring(port.lastIndexOf("/") + 1);
        } catch (Exception e) {
            this.TAG = port;
            e.printStackTrace();
        }
    }

    public boolean Init(AppCallback cb) {
        LogUtils.LOGE(TAG, "Init:++");
        callback = cb;
        try {
            // If opening fails mSerial stays null and Init returns false; the threads still start,
            // and both I/O loops then idle without touching the port.
            mSerial = new SerialPort(mSerialPort, mSerialBandrate);
        } catch (IOException e) {
            e.printStackTrace();
        }
        appClient.start();
        mcuWriter.start();
        mcuReader.start();
        monitorThread.start();
        LogUtils.LOGE(TAG, "Init:--:" + mSerial);
        // The result only reports whether the port opened. The threads run in both cases.
        return mSerial != null;
    }

    public void DeInit() {
        // The writer is stopped first, then the other threads, and the native port is closed last
        // so that no loop is still using it.
        mcuWriter.exit();
        appClient.exit();
        mcuReader.exit();
        monitorThread.exit();
        if (null != mSerial) {
            mSerial.nativeClose();
        }
    }

    public void Send2Mcu(byte cmd, byte[] data, int nDataLen, boolean bNeedAck, int iMask) {
        if (LogDebug.IS_DEBUG_WRITE())
            McuDef.LogHex("Send2Mcu", cmd, data, nDataLen);
        Packet pack = new Packet(cmd, data, nDataLen);
        pack.setNeedAck((byte) (bNeedAck ? 1 : 0));
        // A mask of 0 leaves the mask that Packet assigns itself. Acks and resends are matched by
        // mask, so any nonzero value a caller passes must not collide with another pending packet.
        if (0 != iMask) {
            pack.setMask(iMask);
        }
        // Normal sends go to the tail of the queue. Ack replies and resends use AddFirst and
        // MergetoFirst, so they go ahead of these.
        mcuWriter.Push(pack);
    }

    class SerialWriteThread extends ListThread {
        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                try {
                    WaitforSignalObject(TIME_OUT);
                    if (0 != size() && LogDebug.IS_DEBUG_READ())
                        LogUtils.LOGW("App2Mcu", "ListSize:" + size());
                    // While the port is closed, queued packets are not popped, so they wait in the
                    // queue.
                    if (mSerial != null) {
                        Packet pack = (Packet) Pop();
                        while (null != pack) {
                            mSerial.Write(pack.array());
                            long mask = pack.getMask();
                            if (pack.getNeedAck()) {
                                // An entry is recorded only after its bytes are written. A later
                                // packet with the same mask replaces the earlier entry, so one ack
                                // clears only the newest one.
                                mMapHistory.put(mask, pack);
                            }
                            pack = (Packet) Pop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the reader thread. It only hands the packet off, so framing is never held up by ack
     * matching or app callbacks.
     */
    private void handlePacketfromMcu(Packet pack) {
        if (pack.isAckPacket()) {
            if (LogDebug.IS_DEBUG_READ()) {
                LogUtils.LOGE(TAG, "RcvAck  " + XUtils.IntToHex(pack.getMask()));
            }
            monitorThread.Push(pack);
        } else {
            if (LogDebug.IS_DEBUG_READ()) {
                McuDef.LogHex("RcvPack ", pack.getCmd(), pack.getData(), (byte) pack.getDataLen());
            }
            appClient.Push(pack);
        }
    }

        class SerialReadThread extends ListThread {
            public static final int SIZE = 1024;
            public static final int MAX_OFF = SIZE - 1;

            @Override
            public void run() {
                super.run();
                while (isRuning()) {
                    try {
                        if (mSerial != null) {
                            // The reader leaves 1023 - iEnd bytes free to read into. When iEnd
                            // reaches MAX_OFF, the else branch slides the unconsumed bytes to
                            // offset 0 to make room.
                            if (iEnd < MAX_OFF) {
                                iRead = mSerial.Read(cacheBuffer, iEnd, MAX_OFF - iEnd);
                                if (LogDebug.IS_DEBUG_READ())
                                    LogUtils.LOGE(TAG, "ReadSize:" + iRead);
                                if (iRead > 0) {
                                    iEnd += iRead;
                                    if (LogDebug.IS_DEBUG_READ())
                                        LogUtils.LOGE(TAG, "Read:" + XUtils.ByteArrToHex(cacheBuffer, iStart, iEnd));
                                    // iPacketLen starts at the minimum length, so a header and
                                    // length field are only read once that many bytes are
                                    // buffered.
                                    while (iEnd - iStart >= iPacketLen) {
                                        if (Packet.makeHead(cacheBuffer[iStart], cacheBuffer[iStart + 1]) == Packet.getHead()) {
                                            iPacketLen = Packet.getPacketLen(cacheBuffer, iStart);
                                            if (iPacketLen >= Packet.getMinPacketLen()) {
                                                // For a declared packet longer than the buffered
                                                // bytes, the partial packet is moved to offset 0 and
                                                // the scan waits for the next read. For example,
                                                // with iStart 600, iEnd 620 and a declared length of
                                                // 30, bytes 600 to 619 move to 0 to 19, and iEnd
                                                // becomes 20.
                                                if (iEnd - iStart < iPacketLen) {
                                                    System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd - iStart);
                                                    iEnd -= iStart;
                                                    iStart = 0;
                                                    break;
                                                } else {
                                                    System.arraycopy(cacheBuffer, iStart, packet, 0, iPacketLen);
                                                    if (Protocol.isValidPacket(packet, iPacketLen)) {
                                                        Packet pack = new Packet(packet, iPacketLen);
                                                        handlePacketfromMcu(pack);
                                                        iStart += iPacketLen;
                                                    } else {
                                                        // A packet that fails the check is not skipped by
                                                        // its whole length. The scan advances one byte to
                                                        // look for the next header, so a real packet that
                                                        // started inside the bad one is still found.
                                                        iStart++;
                                                    }
                                                }
                                            } else {
                                                iStart++;
                                            }
                                        } else {
                                            iStart++;
                                        }
                                        // Resetting to the minimum length makes each step of the
                                        // loop require only the minimum again before it reads the
                                        // next header.
                                        iPacketLen = Protocol.getMinPacketLen();
                                    }
                                    iPacketLen = Protocol.getMinPacketLen();
                                }
                            } else {
                                System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd - iStart);
                                iEnd -= iStart;
                                iStart = 0;
                            }
                        } else {
                            sleep(10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Invariant: bytes from iStart up to but not including iEnd are received but not yet
             * consumed, and 0 <= iStart <= iEnd <= MAX_OFF.
             */
            int iStart = 0;
            int iEnd = 0;
            int iRead = 0;
            int iPacketLen = Protocol.getMinPacketLen();
            byte[] cacheBuffer = new byte[SIZE];
            /**
             * Scratch copy of one packet for validation. A new Packet is built from it only after
             * the copy passes Protocol.isValidPacket.
             */
            byte[] packet = new byte[512];
        }

    class MonitorThread extends ListThread {
        private long lTimestamp = SystemClock.uptimeMillis();
        public static final int MILLIS_TIME_SLICE = 50;
        ArrayList<Object> list = new ArrayList<>();

        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                try {
                    // The monitor wakes on an incoming ack or after 50 ms, whichever comes first.
                    // Matching the acks first means a packet that is acked and timed out in the
                    // same pass is not resent.
                    WaitforSignalObject(MILLIS_TIME_SLICE);
                    LinkedList<Object> result = removeAll();
                    for (Object object : result) {
                        Packet pack = (Packet) object;
                        long mask = pack.getMask();
                        // An ack whose mask is not in the history is only logged. This happens
                        // when it comes late, after the entry was already removed by a timeout, or
                        // when it repeats an earlier ack.
                        if (mMapHistory.remove(mask) != null) {
                            if (LogDebug.IS_DEBUG_READ())
                                LogUtils.LOGE(TAG, "handle Ack: " + XUtils.IntToHex(pack.getMask()) + " success!");
                        } else {
                            if (LogDebug.IS_DEBUG_READ())
                                LogUtils.LOGE(TAG, "handle Ack: " + XUtils.IntToHex(pack.getMask()) + " failed!");
                        }
                    }
                    // Waking for an ack does not start a timeout scan. Scans run only once at
                    // least 50 ms have passed since the last one.
                    if (SystemClock.uptimeMillis() - lTimestamp >= MILLIS_TIME_SLICE) {
                        if (!mMapHistory.isEmpty() && LogDebug.IS_DEBUG_WRITE() && LogDebug.IS_DEBUG_READ())
                            LogUtils.LOGW(TAG, "History: " + mMapHistory.size());
                        list.clear();
                        Iterator<Map.Entry<Long, Object>> iterator = mMapHistory.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Long, Object> item = iterator.next();
                            Object objPack = item.getValue();
                            if (objPack instanceof Packet) {
                                if (((Packet) objPack).isTimeOut()) {
                                    if (((Packet) objPack).needRepeat()) {
                                        if (LogDebug.IS_DEBUG_WRITE())
                                            LogUtils.LOGE(TAG, "resend: " + XUtils.IntToHex(((Packet) objPack).getMask()));
                                        list.add(objPack);
                                    } else {
                                        LogUtils.LOGE(TAG, "Packet time out:" + XUtils.ByteArrToHex(((Packet) objPack).array()));
                                    }
                                    // Timed-out entries are removed in both cases. A resent packet
                                    // is put back into the history by the writer once it has been
                                    // written again.
                                    iterator.remove();
                                }
                            }
                        }
                        if (!list.isEmpty()) {
                            // Resends go to the front of the writer queue so that they go out
                            // before newer sends. The list is reused on each scan and cleared
                            // first.
                            mcuWriter.MergetoFirst(list);
                        }
                        lTimestamp = SystemClock.uptimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The one-byte zero payload sent with every ack reply.
     */
    byte[] ackData = {0x00};

    class AppClient extends ListThread {
        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                try {
                    WaitforSignalObject(TIME_OUT);
                    if (0 != size() && LogDebug.IS_DEBUG_WRITE())
                        LogUtils.LOGW("Mcu2App", "ListSize:" + size());
                    Packet pack = (Packet) Pop();
                    while (null != pack) {
                        if (pack.getNeedAck()) {
                            // The reply copies the incoming mask so the MCU can match it, and has
                            // needAck 0 so that it is never tracked or resent itself.
                            Packet ackPacket = new Packet(Protocol.ACK, ackData, ackData.length);
                            ackPacket.setMask(pack.getMask());
                            ackPacket.setNeedAck((byte) 0);
                            if (LogDebug.IS_DEBUG_WRITE())
                                LogUtils.LOGE(TAG, "ReplyAck: " + XUtils.IntToHex(ackPacket.getMask()));
                            // The ack is queued before the callback runs, so a slow handler in the
                            // app cannot delay it. AddFirst also puts it ahead of any pending
                            // normal sends.
                            mcuWriter.AddFirst(ackPacket);
                        }
                        if (null != callback) {
                            callback.Send2App(pack.getCmd(), pack.getData(), (byte) pack.getDataLen(), pack.getMask());
                        }
                        pack = (Packet) Pop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
