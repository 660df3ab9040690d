/*
 * Drives McuClient against the rig. A registered client hears only frames with its command byte
 * and stops hearing them after UnRegister. Its sends reach the wire. While monopoly is held,
 * send2Mcu passes only the listed commands until the client leaves.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltenix.mcu.McuClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientMcuTest {

    @Test
    public void clientGetsItsCommandsOnlyAndMonopolyLimitsWhatGoesOut() throws Exception {
        McuRig rig = new McuRig().start();
        LinkedBlockingQueue<Integer> got = new LinkedBlockingQueue<>();
        McuClient client = new McuClient("radio");
        client.Init(rig.service);
        // Packs the command and first data byte into one int, so command 0x40 with data 0x02
        // arrives as 0x4002.
        client.setMcuDataListener((cmd, data, len, mask) -> got.add((cmd << 8) | (data[0] & 0xFF)));
        assertTrue(client.Register((byte) 0x40));

        rig.send(0x41, 0x01);
        rig.send(0x40, 0x02);
        assertEquals(0x4002, (int) got.poll(5, TimeUnit.SECONDS));
        // The 0x41 frame must not arrive; a short poll returning null stands for nothing having
        // come.
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));

        assertTrue(client.UnRegister((byte) 0x40));
        rig.send(0x40, 0x03);
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));

        // The last argument is the data length, here both bytes.
        assertTrue(client.Send2Mcu((byte) 0x42, new byte[] {0x01, 0x02}, (byte) 2));
        rig.expect(0x42, 0x01, 0x02);

        // in monopoly only the listed commands go out
        rig.manager().monopoly("radio", true, new byte[] {0x43});
        // 0x44 is not in the monopoly list, so it is refused.
        assertFalse(rig.manager().send2Mcu("radio", (byte) 0x44, new byte[] {0x01}, (byte) 1, false, 0));
        assertTrue(rig.manager().send2Mcu("radio", (byte) 0x43, new byte[] {0x01}, (byte) 1, false, 0));
        rig.expect(0x43, 0x01);
        // The refused command never reached the wire; returning false alone would not prove that.
        assertTrue(rig.seen.stream().noneMatch(f -> f.cmd == 0x44));
        client.LeaveMonopolize();
        // After LeaveMonopolize the same command goes through.
        assertTrue(rig.manager().send2Mcu("radio", (byte) 0x44, new byte[] {0x02}, (byte) 1, false, 0));
        rig.expect(0x44, 0x02);
    }
}
