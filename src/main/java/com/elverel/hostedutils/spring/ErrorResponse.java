package com.elverel.hostedutils.spring;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper object for exception responses to be received by the client.  The message property will hold a short human
 * readable description of the error message. The stack property will hold the stack trace leading to the error.  To
 * enable the inclusion of the stack parameter, set {@link ErrorResponse#WRITE_STACK} to {@code true}. This setting is
 * controlled by the java property {@code hostedutils.errorresponse.writestack}.
 * 
 */
public final class ErrorResponse
{
    /**
     * Static field that determines if we should write exception stack trace to the error response. Set via the
     * {@code hostedutils.errorresponse.writestack} java property.
     */
    public static boolean WRITE_STACK = false;

    /** Wrapper for the error message and stack trace. */
    private Error m_error = new Error();

    /** Create empty error response without error message or stack trace. */
    public ErrorResponse()
    {
        // The cast is required: a bare null matches both the String and Throwable constructors,
        // and the call would not compile.
        this((String) null);
    }

    /**
     * Create error response with only error message.
     * 
     * @param message Short human-readable description of error.
     */
    public ErrorResponse(String message)
    {
        this(message, null);
    }

    /**
     * Create error response with specified message and error id.
     * 
     * @param message Short human-readable description of error.
     * @param errorId String representation of unique error identifier which can be used by support and engineering to
     *        find errant call.
     */
    public ErrorResponse(String message, String errorId)
    {
        // Both message and id may be null; they are stored as given.
        m_error.setErrorId(errorId);
        m_error.setMessage(message);
    }

    /** Create error response with only error exception. */
    public ErrorResponse(Throwable t)
    {
        this(t, null);
    }

    /**
     * Create error response with specified exception and error id.
     * 
     * @param t Error exception whose message and stack will be included in error response.
     * @param errorId String representation of unique error identifier which can be used by support and engineering to
     *        find errant call.
     */
    public ErrorResponse(Throwable t, String errorId)
    {
        // t must not be null. t.getMessage() may be null, which leaves the response with a null
        // message.
        this(t.getMessage(), errorId);
        // WRITE_STACK is a mutable static flag read at construction, so changing it only affects
        // responses built afterwards.
        if (WRITE_STACK)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // printStackTrace also writes the cause chain, so the captured text includes nested
            // causes.
            t.printStackTrace(printWriter);
            m_error.setStack(stringWriter.toString());
        }
    }

    /** Get error wrapper object. */
    public Error getError()
    {
        return m_error;
    }

    /**
     * @param theError The error to set.
     */
    public void setError(Error theError)
    {
        m_error = theError;
    }

    /** Wrapper for the error message and stack trace. */
    @SuppressWarnings("javadoc")
    public static class Error
    {
        private String m_message;

        private String m_stack;

        private String m_errorId;

        public String getMessage()
        {
            return m_message;
        }

        public void setMessage(String message)
        {
            m_message = message;
        }

        public String getStack()
        {
            return m_stack;
        }

        public void setStack(String stack)
        {
            this.m_stack = stack;
        }

        public String getErrorId()
        {
            return m_errorId;
        }

        public void setErrorId(String errorId)
        {
            this.m_errorId = errorId;
        }

        @Override
        public String toString()
        {
            // Only the message is shown, which can be null; the stack and id are left out.
            return getMessage();
        }
    }

    @Override
    public String toString()
    {
        // Delegates to the error wrapper, so this also yields just the message.
        return m_error.toString();
    }
}
