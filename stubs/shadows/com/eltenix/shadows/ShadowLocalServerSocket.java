/*
 * Stand-in for Android's local server socket, which Robolectric cannot create: a Robolectric
 * shadow of android.net.LocalServerSocket over a Unix-domain socket. The socket file is named
 * after the local socket name, in the folder ShadowLocalSocket.socketDir() gives.
 */
package com.eltenix.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;
    private Path path;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = ShadowLocalSocket.socketDir().resolve(name);
        Files.createDirectories(path.getParent());
        // Deleting an old file lets a second server take the name; Android throws instead.
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
        Files.deleteIfExists(path);
    }
}
