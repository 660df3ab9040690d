/*
 * Stand-in for Android's local socket, which Robolectric cannot create: a Robolectric shadow of
 * android.net.LocalSocket over a Unix-domain socket channel, with the members LocalSocketServer
 * calls. Reads and writes go straight to the channel, so one thread may write while another waits
 * in a read.
 */
package com.eltenix.shadows;

import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;

    /**
     * The folder of the socket files: -Deltenix.socket.dir, else eltenix-sockets in the temporary
     * folder.
     */
    static Path socketDir() {
        return Paths.get(System.getProperty("eltenix.socket.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "eltenix-sockets").toString()));
    }

    @Implementation
    protected void setReceiveBufferSize(int size) throws IOException {
        channel.setOption(StandardSocketOptions.SO_RCVBUF, size);
    }

    @Implementation
    protected void setSendBufferSize(int size) throws IOException {
        channel.setOption(StandardSocketOptions.SO_SNDBUF, size);
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
    }
}
