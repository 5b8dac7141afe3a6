package com.elverel.hostedutils.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a factory for {@link Socket}.
 *
 */
public class SocketFactory
{
    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketFactory.class);

    /**
     * Creates a {@link Socket}.
     *
     * @param socketData Contains the information about the socket.  Cannot be <code>null</code>.
     * @return A socket.  Cannot be <code>null</code>.
     */
    public static Socket create(SocketData socketData)
    {
        Socket socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(socketData.getHostName(), socketData.getPort());
        try
        {
            // Converts the timeout from seconds to milliseconds, e.g. 10 becomes 10000. A value of
            // 0 lets the connect block until it succeeds or fails.
            socket.connect(socketAddress, (int) TimeUnit.SECONDS.toMillis(socketData.getTimeoutInSeconds()));
        }
        catch (IOException e)
        {
            // Closes the unconnected socket before throwing so it is not left open. Close failures
            // are only logged, so the connect error is still the one that propagates.
            destroyObject(socketData, socket);

            String errorMessage = String.format(
                    "Failed to create the socket connection to host: %s with port: %d due to the following error: %s",
                    socketData.getHostName(), socketData.getPort(), ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            // The original IOException is kept as the cause.
            throw new SocketException(errorMessage, e);
        }

        return socket;
    }

    /**
     * Destroys a {@link Socket}.
     *
     * @param socketData Contains the information about the socket.  Cannot be <code>null</code>.
     * @param socket The socket to close.  Can be <code>null</code>.
     */
    public static void destroyObject(SocketData socketData, Socket socket)
    {
        // A null socket makes this a no-op, so callers in cleanup paths need not check first.
        if (socket == null)
        {
            return;
        }

        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            String warningMessage = String.format(
                    "Failed to close the socket connection to host: %s with port: %d due to the following error: %s",
                    socketData.getHostName(), socketData.getPort(), ExceptionUtils.getRootCauseMessage(e));
            // Close failures are logged and swallowed so a cleanup call never throws IOException.
            LOGGER.warn(warningMessage);
        }
    }
}
