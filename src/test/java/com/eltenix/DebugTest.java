/*
 * Checks that the "android.debug.serial" broadcast makes LogDebug read its property again. With
 * the value 9, both the write and the pure flags turn on, and the 0x0C 0x02 frames that followed
 * the 0x1F 0x80 state frame stop.
 */
package com.eltenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.eltenix.common.LogDebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void debugBroadcastRereadsTheSwitchAndPureStopsTheHeartbeat() throws Exception {
        McuRig rig = new McuRig().start();
        rig.send(0x1F, 0x80);
        // Confirms the frame flows before the switch, so its absence later is meaningful.
        rig.expect(0x0C, 0x02);

        SystemProperties.set(LogDebug.PROPERTY_DEBUG, "9");
        assertFalse(LogDebug.IS_DEBUG_WRITE());
        rig.broadcast(new Intent("android.debug.serial"));
        rig.until(LogDebug::IS_DEBUG_WRITE, "the debug switch re-read");
        assertTrue(LogDebug.IS_DEBUG_PURE());
        rig.drain();
        // A predicate that never matches just waits 2.5 seconds while frames are collected.
        rig.poll(f -> false, 2500);
        assertTrue(rig.seen.stream().noneMatch(f -> f.is(0x0C, 0x02)));
    }
}
