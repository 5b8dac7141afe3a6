/*
 * Checks UrlHelper only through its results: createURL is expected to join a base and a relative
 * path with a single slash whether or not the base already ends in one, encode uses form encoding,
 * and bad input fails with the exceptions asserted below.
 */
package com.elverel.hostedutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class UrlHelperTest
{
    @Test
    public void joinsBaseAndRelativeWithOneSlash()
    {
        assertEquals("http://host:8080/api/items", UrlHelper.createURL("http://host:8080/api", "items").toString());
        assertEquals("http://host:8080/api/items", UrlHelper.createURL("http://host:8080/api/", "items").toString());
        // Spaces become plus signs and the ampersand is percent-encoded.
        assertEquals("a+b%26c", UrlHelper.encode("a b&c"));
    }

    @Test
    public void rejectsEmptyAndMalformedUrls()
    {
        assertThrows(IllegalArgumentException.class, () -> UrlHelper.createURL(""));
        assertThrows(IllegalArgumentException.class, () -> UrlHelper.createURL("http://host", null));
        // An unknown scheme is expected to fail as HostedUtilsException, not as the
        // IllegalArgumentException given for empty or null input.
        assertThrows(HostedUtilsException.class, () -> UrlHelper.createURL("nope://host"));
    }
}
