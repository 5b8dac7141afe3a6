package com.elverel.hostedutils;

/**
 * The base unchecked exception of the hostedutils library
 */
public class HostedUtilsException extends RuntimeException {

  /**
   * Default constructor
   */
  public HostedUtilsException() {
    super();
  }

  /**
   * Constructor with a message as a parameter
   * @param message The error message
   */
  public HostedUtilsException(final String message) {
    super(message);
  }

  /**
   * Constructor with an exception as a parameter
   * @param cause The exception cause
   */
  public HostedUtilsException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with a message and an exception as parameters
   * @param message The error message
   * @param cause The exception cause
   */
  public HostedUtilsException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
