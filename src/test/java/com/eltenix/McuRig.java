/*
 * Plays the MCU for the tests. It joins two pseudo-terminals with socat, points the service's UART
 * at one, and reads and writes the other from a daemon thread. Frames the service sends are
 * parsed, acked when autoAck is on, and queued; the test thread takes them with poll() and
 * expect(), which record each into seen. The waiting helpers move Robolectric's main looper in 10
 * ms steps against real-time deadlines, since frames and events arrive from other threads.
 * Construct the rig, set any persist.eltenix.* properties, then call start().
 */
package com.eltenix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.eltenix.state.JacState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The far end of the UART: a socat pty pair whose one end the service opens, while this rig reads
 * and writes the other as the MCU would. It builds the service with EltenixService, as Android
 * starts it, and moves Robolectric's clock on while it waits.
 */
public class McuRig {

    /** One frame off the wire: EE FA len mask(4) cmd data ack checksum. */
    public static class Frame {
        /**
         * Read big-endian from bytes 3 to 6; an ack carries the mask of the frame it answers.
         */
        public final int mask;
        public final int cmd;
        public final byte[] data;
        public final boolean needAck;

        Frame(byte[] raw) {
            // For EE FA 07 0A 0B 0C 0D 33 01 01 plus a checksum, mask is 0x0A0B0C0D, cmd 0x33,
            // data {01} and needAck true.
            mask = ((raw[3] & 0xFF) << 24) | ((raw[4] & 0xFF) << 16) | ((raw[5] & 0xFF) << 8) | (raw[6] & 0xFF);
            cmd = raw[7] & 0xFF;
            // Data runs from byte 8 up to the ack flag and checksum, so a 10-byte frame has none.
            data = java.util.Arrays.copyOfRange(raw, 8, raw.length - 2);
            needAck = raw[raw.length - 2] != 0;
        }

        /**
         * True when the command matches and the data starts with the given bytes; extra data bytes
         * are ignored, so is(0xC0) matches any ack.
         */
        public boolean is(int cmd, int... bytes) {
            if (this.cmd != cmd || data.length < bytes.length) {
                return false;
            }
            for (int i = 0; i < bytes.length; i++) {
                if ((data[i] & 0xFF) != bytes[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(String.format("%02X", cmd));
            for (byte b : data) {
                sb.append(String.format(" %02X", b & 0xFF));
            }
            return sb.toString();
        }
    }

    private final Process socat;
    /**
     * Written from both the reader thread (its automatic acks) and the test thread, which is why
     * write(byte[]) is synchronized.
     */
    private final FileOutputStream toService;
    /**
     * Filled by the reader thread and emptied by poll(); seen is changed only on the test thread.
     */
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    public final List<Frame> seen = new ArrayList<>();
    /** Like a real MCU, the rig answers every frame that asks for an ack. */
    public volatile boolean autoAck = true;
    public EltenixService service;

    public McuRig() throws Exception {
        // The paths carry the pid, so JVMs running at once get their own ptys.
        String base = "/tmp/eltenix-" + ProcessHandle.current().pid();
        File serviceEnd = new File(base + "-arm"), mcuEnd = new File(base + "-mcu");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + serviceEnd, "pty,raw,echo=0,link=" + mcuEnd)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits up to 100 × 50 ms, five seconds, for socat to create both links, and goes on even
        // if they are still missing.
        for (int i = 0; i < 100 && !(serviceEnd.exists() && mcuEnd.exists()); i++) {
            Thread.sleep(50);
        }
        // The service takes its UART path from this property, so it has to be set before start().
        SystemProperties.set("persist.eltenix.uartport", serviceEnd.getPath());
        FileInputStream fromService = new FileInputStream(mcuEnd);
        toService = new FileOutputStream(mcuEnd);
        Thread reader = new Thread(() -> read(fromService), "mcu-end");
        // Daemon, so a read blocked on the pty does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Builds and starts the service; persist.eltenix.* properties must be set before. */
    public McuRig start() {
        service = Robolectric.buildService(EltenixService.class).create().get();
        // the worker registers the state receivers once it takes the system ready; broadcasts
        // sent before that are lost
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.eltenix.call.state.change")), "the service observing");
        // A further 200 ms of clock for start-up work still queued on the main looper.
        idle(200);
        return this;
    }

    /**
     * Turns the ATC bridge on, with its socket in a folder of this JVM's own; call before start().
     * Returns the socket file.
     */
    public static File atcSocket() {
        File dir = new File("/tmp/eltenix-sockets-" + ProcessHandle.current().pid());
        // The folder is a JVM property and the support switch a system property; both are read
        // when the service starts.
        System.setProperty("eltenix.socket.dir", dir.getPath());
        SystemProperties.set("persist.eltenix.supportics", "true");
        return new File(dir, "McuService");
    }

    /** A JacState registered with the service, as a client registers it. */
    public States listen() {
        States states = new States();
        manager().registerJacStateListener(states);
        return states;
    }

    public EltenixManager manager() {
        return (EltenixManager) service.getSystemService(EltenixManager.JAC_SERVICE);
    }

    /**
     * Cuts frames out of a 4096-byte buffer. Bytes before an EE FA header are skipped one at a
     * time, and a frame is taken only once all len + 4 of its bytes are in. Whatever follows the
     * last whole frame is moved to the front to meet the next read.
     */
    private void read(FileInputStream in) {
        byte[] buf = new byte[4096];
        int end = 0;
        try {
            while (true) {
                int n = in.read(buf, end, buf.length - end);
                if (n < 0) {
                    return;
                }
                end += n;
                int start = 0;
                // 10 bytes is the shortest frame: header 2, len 1, mask 4, cmd 1, ack flag 1,
                // checksum 1.
                while (end - start >= 10) {
                    if ((buf[start] & 0xFF) != 0xEE || (buf[start + 1] & 0xFF) != 0xFA) {
                        start++;
                        continue;
                    }
                    // The len byte counts the bytes from the mask up to the ack flag, so the whole
                    // frame is len + 4; len 7 gives 11 bytes.
                    int len = (buf[start + 2] & 0xFF) + 4;
                    if (end - start < len) {
                        break;
                    }
                    byte[] raw = java.util.Arrays.copyOfRange(buf, start, start + len);
                    start += len;
                    int sum = 0;
                    // The checksum is the low byte of the sum of every byte before it; summing
                    // signed bytes gives the same low byte as unsigned ones.
                    for (int i = 0; i < len - 1; i++) {
                        sum += raw[i];
                    }
                    if ((sum & 0xFF) != (raw[len - 1] & 0xFF)) {
                        // Only IOException is caught below, so this ends the reader thread.
                        throw new IllegalStateException("bad checksum from the service");
                    }
                    Frame frame = new Frame(raw);
                    // The ack goes out from this thread before the frame is queued, under the
                    // frame's mask and not asking for an ack itself.
                    if (autoAck && frame.needAck) {
                        write(0xC0, frame.mask, false, 0);
                    }
                    frames.add(frame);
                }
                // Keeps the partial frame or unmatched bytes left after the last whole frame.
                System.arraycopy(buf, start, buf, 0, end - start);
                end -= start;
            }
        } catch (IOException e) {
            // the pty closes as the JVM ends
        }
    }

    /** Builds a frame as the MCU sends it. */
    public static byte[] frame(int cmd, int mask, boolean needAck, int... data) {
        // For cmd 0x33, mask 0x0A0B0C0D and one data byte 0x01 this gives 11 bytes: len 7, the ack
        // flag at index 9 and the checksum at 10.
        byte[] raw = new byte[10 + data.length];
        raw[0] = (byte) 0xEE;
        raw[1] = (byte) 0xFA;
        raw[2] = (byte) (raw.length - 4);
        for (int i = 0; i < 4; i++) {
            // Most significant byte first, the order Frame reads it back in.
            raw[3 + i] = (byte) (mask >> (24 - 8 * i));
        }
        raw[7] = (byte) cmd;
        for (int i = 0; i < data.length; i++) {
            raw[8 + i] = (byte) data[i];
        }
        raw[raw.length - 2] = (byte) (needAck ? 1 : 0);
        int sum = 0;
        for (int i = 0; i < raw.length - 1; i++) {
            sum += raw[i];
        }
        // The low eight bits of the sum, the same rule read() checks.
        raw[raw.length - 1] = (byte) sum;
        return raw;
    }

    public synchronized void write(byte[] raw) {
        try {
            toService.write(raw);
            toService.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(int cmd, int mask, boolean needAck, int... data) {
        write(frame(cmd, mask, needAck, data));
    }

    /** Sends a frame from the MCU, asking for an ack. */
    public void send(int cmd, int... data) {
        // The low 32 bits of System.nanoTime give each frame a mask that changes from call to
        // call.
        write(cmd, (int) System.nanoTime(), true, data);
    }

    /** Moves Robolectric's clock, running the main looper's due work. */
    public void idle(long millis) {
        // Each 10 ms of clock costs about 2 ms of real sleep so other threads can run; idle(1100)
        // is 110 steps, and any millis from 1 to 10 is one step.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to the given real time for a frame the service sends, moving the clock meanwhile. */
    public Frame poll(Predicate<Frame> wanted, long millis) {
        // The clock moves only in rounds that find no frame. Every frame taken goes into seen,
        // wanted or not, and the result is null once the deadline passes.
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            Frame frame;
            try {
                frame = frames.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (frame == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                continue;
            }
            seen.add(frame);
            if (wanted.test(frame)) {
                return frame;
            }
        }
        return null;
    }

    public Frame expect(int cmd, int... data) {
        // Five seconds of real time; the failure message lists every frame seen so far.
        Frame frame = poll(f -> f.is(cmd, data), 5000);
        assertNotNull("no frame " + Integer.toHexString(cmd) + " from the service; saw " + seen, frame);
        return frame;
    }

    /** Waits up to five seconds of real time for a condition, moving the clock meanwhile. */
    public void until(BooleanSupplier condition, String what) {
        long until = System.currentTimeMillis() + 5000;
        // The condition is tested before each step, so one that is already true returns without
        // moving the clock.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            idle(10);
        }
    }

    /** The next activity the service starts, or null when none is started within a second. */
    public Intent nextActivity() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A second of real time, moving the clock 10 ms between looks.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            Intent intent = app.getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            idle(10);
        }
        return null;
    }

    public void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // 50 ms of clock lets the receivers run on the main looper before the caller checks their
        // effect.
        idle(50);
    }

    /** A client's JacState that writes down each state it hears, e.g. "brake true". */
    public static class States extends JacState {
        /**
         * Copy-on-write, so the test can read it while callbacks append.
         */
        public final List<String> heard = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return heard.contains(event);
        }

        /** The last event of a kind, e.g. last("backcar") is "backcar false". */
        public String last(String kind) {
            // Keeps the latest match. The space after kind stops one kind from matching a longer
            // one that starts with it, and the result is null when none was heard.
            String last = null;
            for (String event : heard) {
                last = event.startsWith(kind + " ") ? event : last;
            }
            return last;
        }

        @Override public void OnBrake(boolean b) { heard.add("brake " + b); }
        @Override public void OnBackCar(boolean b) { heard.add("backcar " + b); }
        @Override public void OnDisplay(boolean b) { heard.add("display " + b); }
        @Override public void OnMute(boolean b) { heard.add("mute " + b); }
        @Override public void OnPhone(eCallState s, String number) { heard.add("phone " + s + " " + number); }
        @Override public void OnBtConnect(eBTState s) { heard.add("bt " + s); }
        @Override public void OnLamp(boolean b) { heard.add("lamp " + b); }
        @Override public void OnPower(ePowerState s) { heard.add("power " + s); }
        @Override public void OnGis(boolean b) { heard.add("gis " + b); }
        @Override public void OnGpsVisable(boolean b) { heard.add("gps " + b); }
        @Override public void OnStorage(int storage) { heard.add("storage " + storage); }
    }

    /** Drops the frames sent so far. */
    public void drain() {
        // 300 ms of real time that discards every frame, after which seen is emptied too.
        poll(f -> false, 300);
        seen.clear();
    }

    /** Reads a private field, for the state of the stand-ins the service keeps to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // Walks up the class chain so that fields declared in a superclass are found. A name
            // found nowhere throws IllegalArgumentException, and a wrong T fails at the caller's
            // cast.
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }
}
