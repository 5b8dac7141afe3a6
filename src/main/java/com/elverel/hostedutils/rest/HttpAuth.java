package com.elverel.hostedutils.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the authentication mechanism for simple HTTP. 
 */
public abstract class HttpAuth {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Appended after the method name to build the WWW-Authenticate value sent with a 401.
     */
    private static final String WWW_AUTHORIZATION_HEADER = "realm=\"Tableau Online\"";

    /**
     * The HTTP Basic Authorization method.
     */
    protected static final String BASIC_AUTHORIZATION_METHOD_NAME = "Basic";
    
    /**
     * The HTTP Bearer Authorization method.
     */
    protected static final String BEARER_AUTHORIZATION_METHOD_NAME = "Bearer";
    
    /**
     * The authorization methods.
     * @see {@link com.elverel.hostedutils.rest.HttpAuth.AUTHORIZATION_METHOD#BASIC}
     * @see {@link com.elverel.hostedutils.rest.HttpAuth.AUTHORIZATION_METHOD#BEARER}
     */
    public static enum AUTHORIZATION_METHOD {
        
        /**
         * The HTTP Basic Authorization method.
         */
        BASIC, 
        
        /**
         * The HTTP Bearer Authorization method.
         */
        BEARER        
    }
    
    /**
     * Parses the authorization header and returns the corresponding authorization method.
     * @param authorizationHeader the authorization header.
     * @return the authorization method used in the authorization header. 
     * @see {@link com.elverel.hostedutils.rest.HttpAuth.AUTHORIZATION_METHOD}
     * @throws {@link com.elverel.hostedutils.rest.HttpUnauthorizedException}
     */
    public static AUTHORIZATION_METHOD getAuthorizationMethod(String authorizationHeader) {
        // Null or empty input throws IllegalArgumentException; an unrecognised method throws a
        // 401. Matching is a case-insensitive prefix test with no space required, so "BasicX"
        // counts as BASIC. parseAuthorizationData checks the exact token.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authorizationHeader),
                "The authorization header can not be null or empty.");
        if (StringUtils.startsWithIgnoreCase(authorizationHeader, BASIC_AUTHORIZATION_METHOD_NAME)) {
            return AUTHORIZATION_METHOD.BASIC;
        }
        if (StringUtils.startsWithIgnoreCase(authorizationHeader, BEARER_AUTHORIZATION_METHOD_NAME)) {
            return AUTHORIZATION_METHOD.BEARER;
        }
        throw new HttpUnauthorizedException(HttpAuth.wwwAuthorizationHeader("Unknown"),
                                            "The authorization method is not supported.");
    }
    
    /**
     * Parses the authorization data from the authorization header.
     * @param authorizationHeader the value of the authorization header.
     * @param expectedAuthorizationMethod the expected authorization method.
     * @return the authorization data parsed from the authorization header. 
     */
    protected static String parseAuthorizationData(String authorizationHeader, 
                                      AUTHORIZATION_METHOD expectedAuthorizationMethod) {
        
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authorizationHeader), 
                                    "The authorization header can not be null or empty.");
        
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authorizationHeader),
                                    "The authorization meothod can not be null or empty.");
        
        // Splits on single spaces. Trailing empty strings are dropped, so "Basic" and "Basic "
        // both give one token and are rejected with a 401.
        String[] tokens = authorizationHeader.split(" ");
        if (tokens.length < 2) {
            throw new HttpUnauthorizedException(
                                           HttpAuth.wwwAuthorizationHeader("Unknown"),
                                           "The format of the authorization header is not valid.");            
        }
        // A header that starts with a space gives an empty first token. That case throws
        // IllegalArgumentException, not a 401.
        String authorizationMethod = tokens[0];
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authorizationMethod), 
                                    "The authorization method can not be null or empty.");
        // The method token must equal the expected name, ignoring case; otherwise the 401
        // challenge names the token that was sent.
        if (expectedAuthorizationMethod == AUTHORIZATION_METHOD.BASIC) {            
            if (!(authorizationMethod.equalsIgnoreCase(BASIC_AUTHORIZATION_METHOD_NAME))){
                throw new HttpUnauthorizedException(
                                    HttpAuth.wwwAuthorizationHeader(authorizationMethod), 
                                    "The authorization meothod is not supported.");
            }
        } else if (expectedAuthorizationMethod == AUTHORIZATION_METHOD.BEARER) {
            if (!(authorizationMethod.equalsIgnoreCase(BEARER_AUTHORIZATION_METHOD_NAME))){
                throw new HttpUnauthorizedException(
                                    HttpAuth.wwwAuthorizationHeader(authorizationMethod), 
                                    "The authorization meothod is not supported.");
            }
        } else {
                // Reached only when expectedAuthorizationMethod is null.
                throw new HttpUnauthorizedException(
                                    HttpAuth.wwwAuthorizationHeader(authorizationMethod), 
                                    "The authorization meothod is not supported.");            
        }
        // Everything after the method name and one space, further spaces included. For example,
        // "Bearer abc def" gives "abc def".
        String authorizationBase64 = authorizationHeader.substring(authorizationMethod.length() + 1);
        if (expectedAuthorizationMethod == AUTHORIZATION_METHOD.BEARER) {
            // A bearer token is opaque: it is sent as it is, not base64 encoded.
            return authorizationBase64;
        }
        byte[] authorizationBytes;
        try {
            // Only malformed input that raises ArrayIndexOutOfBoundsException here becomes a 401.
            authorizationBytes = DatatypeConverter.parseBase64Binary(authorizationBase64);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new HttpUnauthorizedException(
                                    HttpAuth.wwwAuthorizationHeader(authorizationMethod), 
                                    "The authorization data is corrupted.");
        }
        // Decoded bytes are read as UTF-8.
        String authorizationData = new String(authorizationBytes, UTF_8);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authorizationMethod), 
                                    "The authorization data can not be null or empty.");
        return authorizationData;
    }
    
    /**
     * Gets the corresponding authorization header.
     * @param authorizationMethod the authorization method.
     * @return the authorization header corresponding to the authorization method.
     */
    protected static String wwwAuthorizationHeader(String authorizationMethod) {
        // For "Basic", this yields "Basic " followed by the realm parameter.
        return authorizationMethod + " " + WWW_AUTHORIZATION_HEADER;
    }

}
