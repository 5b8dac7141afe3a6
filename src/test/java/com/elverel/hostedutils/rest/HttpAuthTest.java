/*
 * Checks how Authorization header values are parsed into basic and bearer credentials and how bad
 * values are rejected with HttpUnauthorizedException, carrying status 401 and a WWW-Authenticate
 * value with a realm.
 */
package com.elverel.hostedutils.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class HttpAuthTest
{
    private static String base64(final String value)
    {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesBasicAndBearerHeaders()
    {
        // Only the first colon splits the decoded text, so the password keeps its own colons.
        HttpBasicAuth basic = HttpBasicAuth.parse("Basic " + base64("user:pa:ss"));
        assertEquals("user", basic.getUserName());
        assertEquals("pa:ss", basic.getUserPassword());

        // The scheme name is matched without regard to case, here lower case and below upper case.
        assertEquals("token-1", HttpBearerAuth.parse("bearer token-1").getAccessToken());

        assertEquals(HttpAuth.AUTHORIZATION_METHOD.BASIC, HttpAuth.getAuthorizationMethod("BASIC abc"));
        assertEquals(HttpAuth.AUTHORIZATION_METHOD.BEARER, HttpAuth.getAuthorizationMethod("Bearer abc"));
    }

    @Test
    public void badHeadersAreUnauthorized()
    {
        HttpUnauthorizedException unknown = assertThrows(HttpUnauthorizedException.class,
                () -> HttpAuth.getAuthorizationMethod("Digest abc"));
        assertEquals(401, unknown.getHttpStatusCode());
        // An unrecognised scheme gets an Unknown challenge whose realm is not empty.
        assertTrue(unknown.getWwwAuthenticateHeader().matches("Unknown realm=\".+\""));

        HttpUnauthorizedException wrongMethod = assertThrows(HttpUnauthorizedException.class,
                () -> HttpBearerAuth.parse("Basic " + base64("user:pass")));
        assertTrue(wrongMethod.getWwwAuthenticateHeader().startsWith("Basic realm="));

        // A scheme with no credentials after it is rejected.
        assertThrows(HttpUnauthorizedException.class, () -> HttpBasicAuth.parse("Basic"));

        HttpUnauthorizedException noColon = assertThrows(HttpUnauthorizedException.class,
                () -> HttpBasicAuth.parse("Basic " + base64("userpass")));
        // Decoded text with no colon is rejected with the same challenge that
        // wwwBasicAuthorizationHeader builds.
        assertEquals(HttpBasicAuth.wwwBasicAuthorizationHeader(), noColon.getWwwAuthenticateHeader());
    }
}
