package com.elverel.hostedutils.spring;

import com.google.common.collect.Sets;
import com.elverel.hostedutils.rest.HttpStatusException;
import com.elverel.hostedutils.rest.HttpUnauthorizedException;

import java.io.EOFException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.web.HttpMediaTypeException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Global Controller error handler. Handles common HTTP status exceptions thrown by the Spring framework and Java. The
 * properly formatted error response is attached to the HTTP response with appropriate headers as desired.
 * 
 */
public class GlobalControllerExceptionHandler extends ResponseEntityExceptionHandler
{
    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalControllerExceptionHandler.class);

    /**
     * Handle parameter type missmatches and null pointers. Attaches HTTP BAD REQUEST (400) status to response body.
     * 
     * @param ex Wrapped exception.
     * @param request Web request object that generated error.
     * @return Response entity with BAD REQUEST status and error response body.
     */
    @ExceptionHandler({ IllegalArgumentException.class, NullPointerException.class,
            EOFException.class,
            HttpMessageConversionException.class, HttpMediaTypeException.class
    })
    protected ResponseEntity<Object> handleIllegalArgumentException(Exception ex, WebRequest request)
    {
        // The body is passed as null because handleExceptionInternal always replaces it with an
        // ErrorResponse.
        return handleExceptionInternal(ex, null, null, HttpStatus.BAD_REQUEST, request);
    }

    /**
     * Handle unsupported operations. Attaches HTTP NOT IMPLEMENTED (501) status to response body.
     * 
     * @param ex Wrapped exception.
     * @param request Web request object that generated error.
     * @return Response entity with NOT IMPLEMENTED status and error response body.
     */
    @ExceptionHandler({ UnsupportedOperationException.class })
    protected ResponseEntity<Object> handleUnsupportedOperationException(Exception ex, WebRequest request)
    {
        return handleExceptionInternal(ex, null, null, HttpStatus.NOT_IMPLEMENTED, request);
    }

    /**
     * Handle exceptions thrown by HTTP authentication filter. Attaches WWW-Authenticate header and the exception's HTTP
     * status code.
     * 
     * @param ex Wrapped exception.
     * @param request Web request object that generated error.
     * @return Response entity with appropriate status and error response body.
     */
    @ExceptionHandler({ HttpUnauthorizedException.class })
    protected final ResponseEntity<Object> handleHttpUnauthorizedException(HttpUnauthorizedException ex,
            WebRequest request)
    {
        HttpHeaders headers = new HttpHeaders();
        headers.set("WWW-Authenticate", ex.getWwwAuthenticateHeader());
        // HttpStatus.valueOf throws IllegalArgumentException if the exception carries a code that
        // has no HttpStatus constant.
        return handleExceptionInternal(ex, null, headers, HttpStatus.valueOf(ex.getHttpStatusCode()), request);
    }

    /**
     * Handle exceptions with attached HTTP status code. Attaches appropriate HTTP status code to HTTP response.
     * 
     * @param ex Wrapped exception.
     * @param request Web request object that generated error.
     * @return Response entity with appropriate status and error response body.
     */
    @ExceptionHandler({ HttpStatusException.class })
    protected final ResponseEntity<Object> handleHttpStatusException(HttpStatusException ex, WebRequest request)
    {
        return handleExceptionInternal(ex, null, null, HttpStatus.valueOf(ex.getHttpStatusCode()), request);
    }

    /**
     * Generic java exception handler. Attaches HTTP INTERNAL SERVER ERROR (500) status to response body.
     * 
     * @param ex Wrapped exception.
     * @param request Web request object that generated error.
     * @return Response entity with generic INTERNAL SERVER ERROR status and error response body.
     */
    @ExceptionHandler({ Exception.class })
    protected final ResponseEntity<Object> handleJavaException(Exception ex, WebRequest request)
    {
        // Catch-all handler. Spring picks the handler whose exception type is closest to the
        // thrown one, so the more specific handlers above take precedence.
        return handleExceptionInternal(ex, null, null, HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler#
     * handleExceptionInternal(java.lang.Exception, java.lang.Object, org.springframework.http.HttpHeaders,
     * org.springframework.http.HttpStatus, org.springframework.web.context.request.WebRequest)
     */
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception ex, Object body,
            HttpHeaders headers, HttpStatus status, WebRequest request)
    {
        // Any body passed in by a caller or by the superclass is discarded. Every response carries
        // an ErrorResponse built from the exception.
        body = new ErrorResponse(ex);
        // Callers in this class pass null headers, and a headers object is needed for the
        // superclass call.
        if (headers == null)
        {
            headers = new HttpHeaders();
        }
        // Limits the producible media types for this request to JSON. This keeps the ErrorResponse
        // rendered as JSON even if the failed handler declared other types.
        request.setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE,
                Sets.newHashSet(MediaType.APPLICATION_JSON), RequestAttributes.SCOPE_REQUEST);
        ResponseEntity<Object> result = super.handleExceptionInternal(ex, body, headers, status, request);
        // 5xx responses are logged at error level and 4xx at warn level. Any other status is
        // returned without logging.
        if (result.getStatusCode().is5xxServerError())
        {
            LOGGER.error("Global exception response.", ex);
        }
        else if (result.getStatusCode().is4xxClientError())
        {
            LOGGER.warn("Global exception response.", ex);
        }
        return result;
    }

}
