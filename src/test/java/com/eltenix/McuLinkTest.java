/*
 * Checks the UART link end to end with the rig's automatic acks turned off, so the test writes
 * acks itself. Incoming frames are checksummed, acked under their own mask and handed to every
 * listener registered for their command. Outgoing frames that ask for an ack are resent until an
 * ack arrives. The test ends by pushing the deinit message to the system worker and checking that
 * the socket and the UART are closed.
 */
package com.eltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.eltenix.mcu.IMcuCallback;
import com.eltenix.source.JacMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class McuLinkTest {

    @Test
    public void framesAreAckedDeliveredCheckedAndResent() throws Exception {
        File socket = McuRig.atcSocket();
        McuRig rig = new McuRig().start();
        // Without automatic acks the service's frames stay unacked and their resends can be
        // counted; drain() drops whatever start-up sent.
        rig.autoAck = false;
        rig.drain();
        LinkedBlockingQueue<McuRig.Frame> got = new LinkedBlockingQueue<>();
        IMcuCallback.Stub listener = new IMcuCallback.Stub() {
            @Override
            public boolean OnMcuData(byte cmd, byte[] data, int len, int mask) {
                // Only the first data byte is kept; rebuilding a frame gives the test its mask and
                // data in one object.
                got.add(new McuRig.Frame(McuRig.frame(cmd, mask, false, data[0] & 0xFF)));
                return true;
            }
        };
        rig.manager().registerMcuListener("link", new byte[] {0x33}, listener);
        rig.manager().registerMcuListener("once", new byte[] {0x33}, new IMcuCallback.Stub() {
            @Override
            public boolean OnMcuData(byte cmd, byte[] data, int len, int mask) {
                // Returns the unregister result, so this listener leaves on the first frame it
                // gets.
                return rig.manager().unregisterMcuListener("once", new byte[] {0x33}, this);
            }
        });

        // in: checked, answered with an ack under the same mask, handed to the listeners, the
        // first of which leaves on it
        rig.write(0x33, 0x0A0B0C0D, true, 0x01);
        McuRig.Frame ack = rig.expect(0xC0, 0x00);
        assertEquals(0x0A0B0C0D, ack.mask);
        assertFalse(ack.needAck);
        McuRig.Frame in = got.poll(5, TimeUnit.SECONDS);
        assertEquals(0x0A0B0C0D, in.mask);
        assertArrayEquals(new byte[] {0x01}, in.data);

        // a bad checksum is skipped; the good frame behind it still gets through
        byte[] bad = McuRig.frame(0x33, 0x11111111, true, 0x05);
        bad[bad.length - 1]++;
        rig.write(bad);
        rig.write(0x33, 0x22222222, true, 0x06);
        assertEquals(0x22222222, rig.expect(0xC0).mask);
        assertArrayEquals(new byte[] {0x06}, got.poll(5, TimeUnit.SECONDS).data);
        // Nothing more arrives, so the frame with the broken checksum was never delivered.
        assertNull(got.poll(200, TimeUnit.MILLISECONDS));

        // out: a frame that waits for an ack goes again after its timeout, three times at most
        rig.drain();
        rig.manager().send2Mcu("link", (byte) 0x34, new byte[] {0x07}, (byte) 1, true, 0x01020304);
        rig.poll(f -> false, 1500);
        long sends = rig.seen.stream().filter(f -> f.is(0x34, 0x07) && f.mask == 0x01020304 && f.needAck).count();
        // Four sends: the first and three resends within 1.5 s of real time.
        assertEquals(4, sends);

        // an acked frame is not sent again
        rig.drain();
        rig.manager().send2Mcu("link", (byte) 0x35, new byte[] {0x08}, (byte) 1, true, 0x05060708);
        // The ack carries the mask the frame went out with, read back from the frame the rig
        // received.
        rig.write(0xC0, rig.expect(0x35, 0x08).mask, false, 0x00);
        rig.seen.clear();
        rig.poll(f -> false, 1000);
        assertEquals(0, rig.seen.stream().filter(f -> f.cmd == 0x35).count());

        // the service's teardown closes the ATC bridge and the UART
        EltenixManagerService.JacSystem system = McuRig.field(McuRig.field(rig.service, "mService"), "jacSystem");
        system.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DEINIT));
        rig.until(() -> !system.isAlive(), "the teardown");
        assertFalse(socket.exists());
        rig.manager().send2Mcu("link", (byte) 0x36, new byte[] {0x09}, (byte) 1, false, 0);
        // After teardown nothing the service is asked to send reaches the MCU end.
        assertNull(rig.poll(f -> f.cmd == 0x36, 1000));
        socket.getParentFile().delete();
    }
}
