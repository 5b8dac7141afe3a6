package com.elverel.hostedutils.exceptions;

import com.elverel.hostedutils.HostedUtilsException;

/**
 * This class extends {@link HostedUtilsException} for a resource that does not exist
 */
public final class NotFoundException extends HostedUtilsException {

  /**
   * Constructor with a message as a parameter
   * @param message The error message
   */
  public NotFoundException(final String message) {
    super(message);
  }
}
