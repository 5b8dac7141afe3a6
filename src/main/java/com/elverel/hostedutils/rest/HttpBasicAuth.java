package com.elverel.hostedutils.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Simple HTTP Authentication.
 *
 */
public final class HttpBasicAuth extends HttpAuth {
  
  private final String m_userName;
  private final String m_userPassword;

  /**
   * Creates a new instance of the HTTP Basic authentication information for the specified user credentials.
   * @param userName    the user name.
   * @param userPassword the user password.
   */
  public HttpBasicAuth(final String userName, final String userPassword) {
    // Both parts must be non-empty. Parsed data such as "user:" or ":pass" therefore throws
    // IllegalArgumentException rather than a 401.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userName), "The user name can not be null or empty.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userPassword), "The user password can not be null or empty.");
    m_userName = userName;
    m_userPassword = userPassword;
  }

  /**
   * Returns the user name.
   * @return the user name.
   */
  public String getUserName() {
    return m_userName;
  }

  /**
   * Returns the user password.
   * @return the user password.
   */
  public String getUserPassword() {
    return m_userPassword;
  }

  /**
   * Parses the HTTP Basic authentication information from the specified authorization header.
   * @param authorizationHeader    the authorization header value.
   * @return                        the HTTP Basic authentication information.
   * @throws HttpUnauthorizedException    when the authorization header is invalid (not supported, corrupted, ...).
   */
  public static HttpBasicAuth parse(final String authorizationHeader) {
    String authorizationData = parseAuthorizationData(authorizationHeader,
                                            HttpAuth.AUTHORIZATION_METHOD.BASIC);
    // Splits at the first colon only, so the password may contain colons but the user name cannot.
    // For example, "a:b:c" gives user "a" and password "b:c".
    int colonPos = authorizationData.indexOf(':');
    if (colonPos < 0) {
      // Data without a colon is answered with the Basic challenge.
      throw new HttpUnauthorizedException(
        wwwBasicAuthorizationHeader(),
        "The authorization data is invalid.");
    }

    String userName = authorizationData.substring(0, colonPos);
    String userPassword = authorizationData.substring(colonPos + 1);

    // Return the credentials.
    return new HttpBasicAuth(userName, userPassword);
  }

  /**
   * Returns the WWW-Authenticate header value for the HTTP Basic authorization method.
   * @return    the HTTP Basic WWW-Authenticate header value.
   */
  public static String wwwBasicAuthorizationHeader() {
    return wwwAuthorizationHeader(BASIC_AUTHORIZATION_METHOD_NAME);
  }

}
