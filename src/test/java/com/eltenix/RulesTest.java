/*
 * Each test builds one part directly, feeds it known input and checks the exact result. The parts
 * are frame layout and checksum, McuParse decoding, key focus order and filters, page lists and
 * their built-in defaults, storage roots and bits, and bounded audio values.
 */
package com.eltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.eltenix.audio.AudioEffectParam;
import com.eltenix.audio.AudioInfo;
import com.eltenix.key.KeyDef;
import com.eltenix.key.KeyManager;
import com.eltenix.key.keyFocuser;
import com.eltenix.mediaprovider.CustomMediaStore;
import com.eltenix.protocol.McuParse;
import com.eltenix.protocol.Packet;
import com.eltenix.protocol.Protocol;
import com.eltenix.source.Page;
import com.eltenix.source.SourceMgr;
import com.eltenix.state.JacState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The rules the jobs rest on, part by part, without the service around them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void framesCarryLengthMaskAckAndChecksum() {
        // Command 0x0D with two data bytes; the third argument is the data length.
        Packet out = new Packet((byte) 0x0D, new byte[] {0x01, 0x02}, 2);
        out.setMask(0x11223344);
        out.setNeedAck((byte) 1);
        byte[] wire = out.array();
        // McuRig.frame builds the expected bytes from the same fields, so the encoder must match
        // byte for byte.
        assertArrayEquals(McuRig.frame(0x0D, 0x11223344, true, 0x01, 0x02), wire);
        // The length read from inside the frame must equal the array size.
        assertEquals(wire.length, Protocol.getPacketLen(wire));

        // Decoding the wire bytes must give back every field set above.
        Packet in = new Packet(wire, wire.length);
        assertEquals(0x0D, in.getCmd());
        assertEquals(0x11223344, in.getMask());
        assertArrayEquals(new byte[] {0x01, 0x02}, in.getData());
        assertTrue(in.getNeedAck());
        assertTrue(Protocol.isValidPacket(wire, wire.length));
        // Changing a single byte must make the checksum fail.
        wire[8]++;
        assertFalse(Protocol.isValidPacket(wire, wire.length));

        // a packet is sent again three times at most
        int repeats = 0;
        // Each call uses up one repeat, so the loop counts them until needRepeat turns false.
        while (out.needRepeat()) {
            repeats++;
        }
        assertEquals(3, repeats);
    }

    @Test
    public void mcuParseDecodesStateTimeAndPower() {
        List<String> heard = new ArrayList<>();
        McuParse parse = new McuParse();
        parse.setPowerListener(new McuParse.PowerListener() {
            public void updatePower(boolean on) { heard.add("power " + on); }
            public void updateArmReadyFeedBack() { heard.add("ready"); }
        });
        parse.setBrakeListener(b -> heard.add("brake " + b));
        parse.setLampListener(b -> heard.add("lamp " + b));
        parse.setSystemTimeListener(new McuParse.SystemTimeListener() {
            public void updateSystemTime(int h, int m, int s) { heard.add("time " + h + ":" + m + ":" + s); }
            public void updateSystemDate(int y, int mon, int d) { heard.add("date " + y + "-" + mon + "-" + d); }
        });
        parse.setKeyListener((type, action) -> heard.add(type + " " + action));

        // One byte carries several flags: a single parse of 0xD0 reports power, brake, lamp and
        // ready, in that order.
        parse.parse((byte) 0x1F, new byte[] {(byte) 0xD0}, 1);
        assertEquals(List.of("power true", "brake true", "lamp true", "ready"), heard);
        heard.clear();
        // Data 2 reports power off and data 1 power on.
        parse.parse((byte) 0x00, new byte[] {2}, 1);
        parse.parse((byte) 0x00, new byte[] {1}, 1);
        // Both date frames report month 0, from month bytes 1 and 0, with the year built from 20
        // and 26.
        parse.parse((byte) 0x09, new byte[] {0, 20, 26, 1, 31}, 5);
        parse.parse((byte) 0x09, new byte[] {0, 20, 26, 0, 1}, 5);
        // This three-byte time frame adds nothing to the heard list.
        parse.parse((byte) 0x09, new byte[] {1, 23, 59}, 3);
        // Key frames {3} and {3, 3} report nothing; only {60, 3} reports KEY_MODE KEY_ACTION_UP.
        parse.parse((byte) 0x20, new byte[] {3}, 1);
        parse.parse((byte) 0x20, new byte[] {3, 3}, 2);
        parse.parse((byte) 0x20, new byte[] {60, 3}, 2);
        assertEquals(List.of("power false", "power true", "date 2026-0-31", "date 2026-0-1",
                "KEY_MODE KEY_ACTION_UP"), heard);
    }

    /**
     * A focus holder that takes no keys and records each focus change it is told of.
     */
    static class Focus extends keyFocuser {
        final List<Integer> changes = new ArrayList<>();

        @Override
        public boolean OnKeyEvent(int key, int action) {
            return false;
        }

        @Override
        public void OnKeyFocusChange(int focus) {
            changes.add(focus);
        }
    }

    @Test
    public void keyFocusMovesAnEarlierOwnerToTheTopAndAbandonsFromTheMiddle() throws Exception {
        KeyManager keys = new KeyManager(RuntimeEnvironment.getApplication(), null);
        Focus a = new Focus(), b = new Focus();
        keys.requestKeyFocus(a);
        keys.requestKeyFocus(b);
        // Asking again moves a back to the top: a sees gain, loss, gain, while b gains and then
        // loses.
        keys.requestKeyFocus(a);
        assertEquals(List.of(1, 0, 1), a.changes);
        assertEquals(List.of(1, 0), b.changes);

        // Abandoning b from below the top sends b another 0 and leaves a's focus alone.
        keys.abandonKeyFocus(b);
        assertEquals(List.of(1, 0, 0), b.changes);
        assertEquals(List.of(1, 0, 1), a.changes);
        keys.abandonKeyFocus(a);
        // The second abandon of a changes nothing, so a gets a single 0.
        keys.abandonKeyFocus(a);
        assertEquals(List.of(1, 0, 1, 0), a.changes);

        // The sleep filter takes FM but not pause, the phone filter lets hangup through, and the
        // back-car filter takes power.
        assertTrue(keys.isSleepFilterKey(KeyDef.KeyType.KEY_FM));
        assertFalse(keys.isSleepFilterKey(KeyDef.KeyType.KEY_PAUSE));
        assertFalse(keys.isPhoneFilterKey(KeyDef.KeyType.KEY_HANGUP));
        assertTrue(keys.isBackCarFilterKey(KeyDef.KeyType.KEY_POWER));
    }

    @Test
    public void pagesTakeTheirCyclePlacesFromTheListOrTheDefaults() throws Exception {
        // isSrc 1 gives source place 0 and isMedia 0 gives media place -1; in the list below isSrc
        // 2 gives place 1.
        Page fm = new Page("fm", "com.radio", "com.radio.Main", 1, 0);
        assertEquals(0, fm.getSourcePos());
        assertEquals(-1, fm.getMediaPos());
        assertTrue(fm.isSrcPage());
        assertFalse(fm.isMediaPage());

        File list = File.createTempFile("source_list", ".xml");
        Files.writeString(list.toPath(), "<list>"
                + "<item name=\"b\" isSrc=\"2\" isMedia=\"0\" package=\"p.b\" activity=\"p.b.A\"/>"
                + "<item name=\"a\" isSrc=\"1\" isMedia=\"1\" package=\"p.a\" activity=\"p.a.A\"/>"
                + "<item name=\"bad\" package=\"p.x\" activity=\"p.x.A\"/>"
                + "</list>");
        SourceMgr pages = new SourceMgr(RuntimeEnvironment.getApplication(), null);
        TreeMap<String, Page> read = pages.getPages(list.getPath());
        list.delete();
        // Keys come sorted, a before b though b is listed first, and the entry named bad is left
        // out.
        assertEquals(List.of("a", "b"), new ArrayList<>(read.keySet()));
        assertFalse(read.get("b").isMediaPage());
        assertEquals(1, read.get("b").getSourcePos());
        // A known package maps to its page whatever the class name; an unknown one gives
        // "unknown".
        assertEquals("fm", pages.queryPageName("com.eltenix.radio", "x"));
        assertEquals("unknown", pages.queryPageName("p.z", "x"));

        // no file: the built-in pages, the radio first in both cycles
        TreeMap<String, Page> defaults = pages.getPages("no/such/file.xml");
        assertEquals(0, defaults.get("fm").getSourcePos());
        assertFalse(defaults.get("home").isSrcPage());
        // A lasting music focus gain from com.eltenix.music gives its package/activity pair, while
        // a transient gain gives null.
        assertEquals("com.eltenix.music/com.eltenix.music.MusicPlaybackMainActivity",
                pages.getMediaByAudioFocus(AudioManager.AUDIOFOCUS_GAIN, AudioManager.STREAM_MUSIC, "com.eltenix.music", ""));
        assertEquals(null, pages.getMediaByAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.STREAM_MUSIC, "com.eltenix.music", ""));
    }

    @Test
    public void storagePathsMapToTheirRootsAndBits() {
        assertEquals("/storage/udisk2", CustomMediaStore.getStoragePath("/storage/udisk2/music/a.mp3"));
        assertEquals("/storage/emulated/0", CustomMediaStore.getStoragePath("/storage/emulated/0/a.mp3"));
        // A bare root has no slash after it, so it comes back whole.
        assertEquals("/storage/udisk1", CustomMediaStore.getStoragePath("/storage/udisk1"));
        assertEquals("/mnt/other", CustomMediaStore.getStoragePath("/mnt/other"));

        JacState.StorageState storage = new JacState.StorageState();
        // Bit 8 set, bit 1 set, bit 8 cleared, and bit 2 cleared while already clear leaves 1.
        storage.setStorageState(8, true);
        storage.setStorageState(1, true);
        storage.setStorageState(8, false);
        storage.setStorageState(2, false);
        assertEquals(1, storage.toInteger());
    }

    @Test
    public void audioValuesStayInTheirBounds() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored music 3 and ring 16 read back as 10, while phone 12 is kept.
        Settings.System.putInt(context.getContentResolver(), AudioInfo.STR_STREAM_MUSIC, 3);
        Settings.System.putInt(context.getContentResolver(), AudioInfo.STR_STREAM_PHONE, 12);
        Settings.System.putInt(context.getContentResolver(), AudioInfo.STR_STREAM_RING, 16);
        AudioInfo info = new AudioInfo(context);
        assertEquals(10, info.getStreamVolumeValue(AudioManager.STREAM_MUSIC));
        assertEquals(12, info.getStreamVolumeValue(AudioManager.STREAM_VOICE_CALL));
        assertEquals(10, info.getStreamVolumeValue(AudioManager.STREAM_RING));
        // -1 is refused for music, and alarm refuses 5.
        assertFalse(info.setStreamVolume(AudioManager.STREAM_MUSIC, -1));
        assertFalse(info.setStreamVolume(AudioManager.STREAM_ALARM, 5));
        // Compensation for channel 13 refuses 7 but takes -6.
        assertFalse(info.setCompensationVolume(13, 7));
        assertTrue(info.setCompensationVolume(13, -6));
        assertEquals(-6, info.getCompensationVolumeValue(13));

        // a stored value out of bounds leaves the default
        assertEquals(0, new AudioEffectParam(AudioEffectParam.Id.BASS, -15, 15, 0, 16).mValue);
        AudioEffectParam balance = new AudioEffectParam(AudioEffectParam.Id.BALANCE_FADE, -7, 7, 0, 0);
        // The corner (-7, 7) of the -7..7 box passes; fade -8 fails and leaves the earlier value
        // in place.
        assertTrue(balance.set(AudioEffectParam.getBalanceFadeCombine(-7, 7)));
        assertFalse(balance.set(AudioEffectParam.getBalanceFadeCombine(0, -8)));
        assertEquals(AudioEffectParam.getBalanceFadeCombine(-7, 7), balance.mValue);
    }
}
