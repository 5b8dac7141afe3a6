package com.elverel.hostedutils.socket;

import com.elverel.hostedutils.HostedUtilsException;

/**
 * This class extends {@link HostedUtilsException} for socket connection exceptions
 */
public final class SocketException extends HostedUtilsException {

  /**
   * Constructor with a message and an exception as parameters
   * @param message The error message
   * @param cause The exception cause
   */
  public SocketException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
