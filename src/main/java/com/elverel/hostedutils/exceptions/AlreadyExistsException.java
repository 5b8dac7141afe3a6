package com.elverel.hostedutils.exceptions;

import com.elverel.hostedutils.HostedUtilsException;

/**
 * This class extends {@link HostedUtilsException} for a resource that exists already
 */
public final class AlreadyExistsException extends HostedUtilsException {

  /**
   * Constructor with a message as a parameter
   * @param message The error message
   */
  public AlreadyExistsException(final String message) {
    super(message);
  }
}
