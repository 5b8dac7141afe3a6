package com.elverel.hostedutils.rest;

/**
 * This exception is thrown when an HTTP request is 
 * successfully completed with an HTTP status code indicating failure.
 *
 */
public class HttpStatusException extends RuntimeException {
  
  private final int m_httpStatusCode;

  /**
   * Creates a new HTTP exception with the specified HTTP status code and error message.
   * @param httpStatusCode    the HTTP status code.
   * @param errorMessage        the error message.
   */
  public HttpStatusException(final int httpStatusCode, final String errorMessage) {
    // The status code is kept apart from the message so callers can map it to a response status.
    // The class is unchecked, so no throws clause is needed.
    super(errorMessage);
    this.m_httpStatusCode = httpStatusCode;
  }

  /**
   * Returns the HTTP status code.
   * @return the HTTP status code.
   */
  public int getHttpStatusCode() {
    return m_httpStatusCode;
  }

}
