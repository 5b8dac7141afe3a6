package com.elverel.hostedutils.socket;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.hostedutils.EnvironmentSettings;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A class containing the configuration for a socket.
 *
 */
public final class SocketData
{
    /** The default timeout in seconds. */
    private static final int DEFAULT_TIMEOUT_IN_SECONDS = 10;

    /** The host name associated with the socket. */
    private final String m_hostName;

    /** The port number associated with the socket. */
    private final int m_port;

    /**
     * The timeout in seconds for the socket.  The timeout can be 0 which is equivalent to wait until the underlying
     * operation finishes.
     */
    private final int m_timeoutInSeconds;
    
    /**
     * Instantiates instance of {@link SocketData} with a timeout of 10 seconds.
     *
     * @param port The port number.
     */
    public SocketData(int port)
    {
        // Uses the host name from EnvironmentSettings.getLocalHostName() together with the default
        // 10-second timeout.
        this(EnvironmentSettings.getLocalHostName(), port);
    }

    /**
     * Instantiates instance of {@link SocketData} with a timeout of 10 seconds.
     *
     * @param hostName The host name or the IP address.
     * @param port The port number.
     */
    public SocketData(String hostName, int port)
    {
        this(hostName, port, DEFAULT_TIMEOUT_IN_SECONDS);
    }

    /**
     * Instantiates instance of {@link SocketData}.
     * @param hostName The host name or the IP address.
     * @param port The port number.
     * @param timeoutInSeconds The timeout in seconds for the socket.  The timeout can be 0 which is equivalent to wait
     * until the underlying operation finishes.
     */
    public SocketData(String hostName, int port, int timeoutInSeconds)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostName),
                "The host name can not be null or empty");
        // Only negative ports are rejected here, so 0 passes this check.
        Preconditions.checkArgument(port >= 0, "The number of the port can not be negative");
        // Zero is allowed and is passed on as a 0 ms connect timeout, which Socket.connect treats
        // as waiting with no limit.
        Preconditions.checkArgument(timeoutInSeconds >= 0, "The timeout in seconds can not be negative");

        m_hostName = hostName;
        m_port = port;
        m_timeoutInSeconds = timeoutInSeconds;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public int getPort()
    {
        return m_port;
    }

    public int getTimeoutInSeconds()
    {
        return m_timeoutInSeconds;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Returns false for null, since instanceof is false for null. Because the class is final,
        // this check is as strict as comparing classes, so equals stays symmetric.
        if (!(obj instanceof SocketData))
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }

        SocketData rhs = (SocketData) obj;
        // @formatter:off
        boolean isEqual = new EqualsBuilder()
            .append(m_hostName, rhs.m_hostName)
            .append(m_port, rhs.m_port)
            .append(m_timeoutInSeconds, rhs.m_timeoutInSeconds)
            .isEquals();
        // @formatter:on
        
        return isEqual;
    }

    /**
     * Must use the same three fields as equals so that equal instances get equal hash codes.
     */
    @Override
    public int hashCode()
    {
        // @formatter:off
        int hashCode = new HashCodeBuilder(37, 77)
            .append(m_hostName)
            .append(m_port)
            .append(m_timeoutInSeconds)        
            .toHashCode();
        // @formatter:on
        
        return hashCode;
    }
}
