/*
 * Walks the power paths. The power key toggles sleep (screen off, then 0x08 0x01) and wake (0x08
 * 0x00, then screen on). A reboot pre-shutdown skips the MCU message once while the upgrade mark
 * is set. Master clear sends its own frame, and an MCU power-off frame leads to standby and then a
 * shutdown request.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.eltenix.key.KeyDef.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    @Test
    public void powerKeyStandbyShutdownResetAndReboot() throws Exception {
        // Set before start; the standby frame later carries 2 + 5 = 7.
        SystemProperties.set("persist.eltenix.standbydelay", "2");
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        rig.drain();

        rig.manager().sendKeyEvent(KeyType.KEY_POWER.nativeInt, 3);
        rig.expect(0x0D, 0x00);
        rig.expect(0x08, 0x01);
        rig.until(() -> states.has("power ePowerSleep") && states.has("display false"), "sleep");
        rig.manager().sendKeyEvent(KeyType.KEY_POWER.nativeInt, 3);
        rig.expect(0x08, 0x00);
        rig.expect(0x0D, 0x01);
        rig.until(() -> states.has("power ePowerOn"), "power on");

        // a reboot tells the MCU, unless an upgrade is under way
        SystemProperties.set("persist.eltenix.reboot.reason", "upgrade");
        rig.broadcast(new Intent("android.intent.action.ACTION_PRE_SHUTDOWN").putExtra("reboot", true));
        // The mark is reset to the string "null", not removed.
        rig.until(() -> "null".equals(SystemProperties.get("persist.eltenix.reboot.reason")), "the upgrade mark cleared");
        rig.broadcast(new Intent("android.intent.action.ACTION_PRE_SHUTDOWN").putExtra("reboot", true));
        rig.expect(0x01, 0x04, 0x00, 120);
        // Exactly one reboot frame went out, from the second broadcast only.
        assertTrue(rig.seen.stream().filter(f -> f.is(0x01, 0x04)).count() == 1);

        rig.broadcast(new Intent("android.intent.action.MASTER_CLEAR").putExtra("android.intent.extra.REASON", "MasterClearConfirm"));
        rig.expect(0x01, 0x03, 0x03, 0x84);

        // MCU power off: standby with the delay + 5, then the standby timer ends in shutdown
        rig.send(0x00, 0x00);
        rig.expect(0x01, 0x01, 0x00, 7);
        rig.until(() -> states.has("power ePowerStandby"), "standby");
        rig.expect(0x01, 0x02, 0x00, 30);
        // Shutdown is requested by starting an activity with ACTION_REQUEST_SHUTDOWN.
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", rig.nextActivity().getAction());
        rig.until(() -> states.has("power ePowerOff"), "shutdown");
    }
}
