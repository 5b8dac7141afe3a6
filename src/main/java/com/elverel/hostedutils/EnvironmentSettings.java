package com.elverel.hostedutils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EnvironmentSettings is a static class that tells about the machine the service runs on.
 */
public final class EnvironmentSettings
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentSettings.class);

    /**
     * Gets the host name of this machine.
     * @return The local host name.
     * @throws HostedUtilsException if the local host name can not be resolved.
     */
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            String errorMessage =
                    String.format("Failed to get the local host name due to the following error: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new HostedUtilsException(errorMessage, e);
        }
    }

    /**
     * Default private constructor
     */
    private EnvironmentSettings()
    {

    }
}
