package com.elverel.hostedutils.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Simple Bearer Authentication.
 *
 */
public final class HttpBearerAuth extends HttpAuth {
  
  private final String m_accessToken;

  /**
   * Creates a new instance of the HTTP Bearer authentication information for the specified access token.
   * @param accessToken    the  access token.
   */
  public HttpBearerAuth(final String accessToken) {
    // Rejects an empty token with IllegalArgumentException, not a 401.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(accessToken), "The access token can not be null or empty.");
    m_accessToken = accessToken;
  }

  /**
   * Returns the access token.
   * @return the access token.
   */
  public String getAccessToken() {
    return m_accessToken;
  }

  /**
   * Parses the HTTP Bearer authentication information from the specified authorization header.
   * @param authorizationHeader    the authorization header value.
   * @return                        the HTTP Bearer authentication information.
   * @throws HttpUnauthorizedException    when the authorization header is invalid (not supported, corrupted, ...).
   */
  public static HttpBearerAuth parse(final String authorizationHeader) {
    // The token is the rest of the header after "Bearer " and is not decoded. "Bearer  x" (two
    // spaces) yields " x".
    String authorizationData = parseAuthorizationData(authorizationHeader,
                                            HttpAuth.AUTHORIZATION_METHOD.BEARER);
    
    // Return the credentials.
    return new HttpBearerAuth(authorizationData);
  }

  /**
   * Returns the WWW-Authenticate header value for the HTTP Bearer authorization method.
   * @return    the HTTP Bearer WWW-Authenticate header value.
   */
  public static String wwwBearerAuthorizationHeader() {
    return wwwAuthorizationHeader(BEARER_AUTHORIZATION_METHOD_NAME);
  }

}
