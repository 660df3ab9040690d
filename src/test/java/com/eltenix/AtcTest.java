/*
 * Checks the bridge between a Unix socket and the UART. A client's short frames (EE FA len cmd
 * data) reach the rig's MCU end as full UART frames, and MCU frames come back on the socket in the
 * short form. atcSocket() must run before start(), so that the service opens the socket. The test
 * waits for the socket file, then talks through two clients in turn, and finally removes the
 * socket and its folder.
 */
package com.eltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

@RunWith(RobolectricTestRunner.class)
public class AtcTest {

    @Test
    public void bridgeCarriesFramesBothWays() throws Exception {
        File socket = McuRig.atcSocket();
        McuRig rig = new McuRig().start();
        rig.until(socket::exists, "the McuService socket");

        try (SocketChannel atc = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            atc.connect(UnixDomainSocketAddress.of(socket.toPath()));
            // The len byte 03 counts the command and its two data bytes; the mask, ack flag and
            // checksum of the UART frame are the service's to add.
            atc.write(ByteBuffer.wrap(new byte[] {(byte) 0xEE, (byte) 0xFA, 0x03, 0x33, 0x01, 0x02}));
            rig.expect(0x33, 0x01, 0x02);

            rig.send(0x0B, 0x01);
            atc.configureBlocking(false);
            // Exactly five bytes, so the whole backing array can be compared once the buffer is
            // full.
            ByteBuffer back = ByteBuffer.allocate(5);
            rig.until(() -> {
                try {
                    atc.read(back);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                // Non-blocking reads may return some bytes or none, so the read repeats under
                // until() until nothing remains to fill.
                return !back.hasRemaining();
            }, "the MCU frame on the socket");
            assertArrayEquals(new byte[] {(byte) 0xEE, (byte) 0xFA, 0x02, 0x0B, 0x01}, back.array());
        }

        // once that client has gone the next one is taken, and a frame of 130 data bytes goes whole
        try (SocketChannel atc = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            atc.connect(UnixDomainSocketAddress.of(socket.toPath()));
            atc.write(ByteBuffer.wrap(new byte[] {(byte) 0xEE, (byte) 0xFA, 0x02, 0x35, 0x07}));
            rig.expect(0x35, 0x07);
            // 134 bytes are EE, FA, the len byte, the command and 130 data bytes; len 131 is the
            // command plus its data.
            ByteBuffer frame = ByteBuffer.allocate(134).put(new byte[] {(byte) 0xEE, (byte) 0xFA, (byte) 131, 0x36});
            for (int i = 0; i < 130; i++) {
                frame.put((byte) i);
            }
            atc.write(frame.flip());
            assertEquals(130, rig.expect(0x36, 0x00, 0x01).data.length);
        }
        socket.delete();
        socket.getParentFile().delete();
    }
}
