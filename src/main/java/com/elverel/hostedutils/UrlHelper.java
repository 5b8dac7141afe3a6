package com.elverel.hostedutils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UrlHelper is a static class that helps with URL processing.
 */
public final class UrlHelper
{
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final Logger LOGGER = LoggerFactory.getLogger(UrlHelper.class);

    /**
     * Creates URL.
     * @param url The string representing the URL.
     * @return The URL.
     * @throws HostedUtilsException if anything goes wrong when constructing the URL.
     * @throws IllegalArgumentException if url is null or empty.
     */
    public static URL createURL(final String url)
    {
        // Guava rejects null and "" here with IllegalArgumentException; a string of only spaces
        // passes this check and goes on to the URL constructor.
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(url),
                "The url can not be null or empty");

        // Try to construct the URL and throw an exception when it fails
        URL result = null;
        try
        {
            result = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // Only the root cause message goes into the text; the MalformedURLException itself is
            // attached as the cause.
            String errorMessage =
                    String.format("Failed to create the URL due to the following reason: %s",
                            ExceptionUtils.getRootCauseMessage(e));
            LOGGER.error(errorMessage);
            throw new HostedUtilsException(errorMessage, e);
        }

        return result;
    }

    /**
     * Creates URL based on a base and a relative URL.
     * @param baseURL the first part of the URL.
     * @param relativeURL the second part of the URL.
     * @return a URL.
     * @throws IllegalArgumentException if baseURL or relativeURL is null or empty.
     */
    public static URL createURL(final String baseURL, final String relativeURL)
    {
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(baseURL),
                "baseURL can not be null or empty");

        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(relativeURL),
                "relativeURL can not be null or empty");

        String resultURL = baseURL;

        // Make sure the resultURL ends with /
        if (!resultURL.endsWith("/"))
        {
            resultURL += '/';
        }

        // Append the relativeURL to the resultURL
        resultURL += relativeURL;

        // A malformed joined string surfaces as HostedUtilsException from the one-argument
        // overload.
        URL url = createURL(resultURL);
        return url;
    }

    /**
     * URL encodes a value
     * @param value the value without being encoded
     * @return the value with being encoded.
     */
    public static String encode(final String value)
    {
        String resultValue;
        try
        {
            // URLEncoder produces form encoding, so spaces become "+", not "%20": "a b&c" becomes
            // "a+b%26c". UTF-8 is always present on a Java platform, so the catch below is not
            // reached in practice.
            resultValue = URLEncoder.encode(value, DEFAULT_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            String errorMessage =
                    String.format(
                            "Failed to encode URL: %s due to the following error: %s",
                            value,
                            e.getMessage());
            LOGGER.error(errorMessage);
            throw new HostedUtilsException(errorMessage, e);
        }

        return resultValue;
    }

    /**
     * Default private constructor
     */
    private UrlHelper()
    {

    }
}
