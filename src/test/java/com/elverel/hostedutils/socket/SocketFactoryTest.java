/*
 * Checks that SocketFactory opens sockets connected to a local listener, that destroyObject closes
 * them, and that a refused connection raises this package's SocketException. Both tests bind an
 * ephemeral loopback port with a ServerSocket instead of using a fixed one.
 */
package com.elverel.hostedutils.socket;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class SocketFactoryTest
{
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    public void connectsToListeningServerAndCloses() throws IOException
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // Covers both the three-argument and the port-only SocketData constructors. Both are
            // expected to reach the same loopback listener.
            for (SocketData socketData : new SocketData[] {
                    new SocketData(LOOPBACK, server.getLocalPort(), 2), new SocketData(server.getLocalPort()) })
            {
                Socket socket = SocketFactory.create(socketData);
                assertTrue(socket.isConnected());
                // Accepting pairs each client with a server-side connection and proves it reached
                // this listener, since accept would block otherwise. Closing it right away keeps
                // nothing open across loop iterations.
                server.accept().close();

                SocketFactory.destroyObject(socketData, socket);
                assertTrue(socket.isClosed());
            }
        }
    }

    @Test
    public void refusedConnectionThrowsSocketException() throws IOException
    {
        int port;
        // The port is read while bound and then released when the try block closes the listener,
        // so the connect is refused.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            port = server.getLocalPort();
        }

        assertThrows(SocketException.class, () -> SocketFactory.create(new SocketData(LOOPBACK, port)));
    }
}
