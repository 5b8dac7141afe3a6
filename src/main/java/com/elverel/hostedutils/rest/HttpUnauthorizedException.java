package com.elverel.hostedutils.rest;

/**
 * This exception is thrown when an HTTP request is 
 * successfully completed with the HTTP status code indicating the user should provide authentication.
 */
public class HttpUnauthorizedException extends HttpStatusException {
  
  /**
   * Every instance of this exception carries status 401.
   */
  private static final int STATUS_CODE_UNAUTHORIZED = 401;
  
  /**
   * Value for the WWW-Authenticate response header, as built by HttpAuth. When the method was
   * unrecognised, it begins with "Unknown" or the token that was sent.
   */
  private final String m_wwwAuthenticateHeader;

  /**
   * Creates a new HTTP unauthorized exception with the specified 
   * 'WWW-Authenticate' response header value and error message.
   * @param wwwAuthenticateHeader    the 'WWW-Authenticate' response header value.
   * @param errorMessage              the error message.
   */
  public HttpUnauthorizedException(final String wwwAuthenticateHeader, final String errorMessage) {
    super(STATUS_CODE_UNAUTHORIZED, errorMessage);
    this.m_wwwAuthenticateHeader = wwwAuthenticateHeader;
  }

  /**
   * Returns the WWW-Authenticate response header value.
   * @return    the WWW-Authenticate response header value.
   */
  public String getWwwAuthenticateHeader() {
    return m_wwwAuthenticateHeader;
  }

}
