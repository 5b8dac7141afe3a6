package com.elverel.hostedutils.configuration;

import com.elverel.hostedutils.HostedUtilsException;

/**
 * This class extends {@link HostedUtilsException} for configuration loading exceptions
 */
public final class ConfigurationException extends HostedUtilsException {

  /**
   * Constructor with a message and an exception as parameters
   * @param message The error message
   * @param cause The exception cause
   */
  public ConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
