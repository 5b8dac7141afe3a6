package com.elverel.hostedutils.jmx;

import com.elverel.hostedutils.HostedUtilsException;

/**
 * This class extends {@link HostedUtilsException} for JMX-related exceptions
 */
public final class JMXException extends HostedUtilsException {

  /**
   * Default constructor
   */
  public JMXException() {
    // All constructors only forward to HostedUtilsException; this type adds no state, so catching
    // HostedUtilsException also catches it.
    super();
  }

  /**
   * Constructor with a message as a parameter
   * @param message The error message
   */
  public JMXException(final String message) {
    super(message);
  }

  /**
   * Constructor with an exception as a parameter
   * @param cause The exception cause
   */
  public JMXException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with a message and an exception as parameters
   * @param message The error message
   * @param cause The exception cause
   */
  public JMXException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
