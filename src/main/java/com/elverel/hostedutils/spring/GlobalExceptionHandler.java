package com.elverel.hostedutils.spring;

import java.lang.reflect.Method;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;

/**
 * Wrapper class for the global exception handler to give it visibility to the ExceptionHandlerExceptionResolver class.
 * There are some methods in that class with protected visibility that we want to override. This class is required
 * to work around that.
 * 
 */
public class GlobalExceptionHandler extends ExceptionHandlerExceptionResolver
{
    /**
     * This instance is the one whose methods are invoked. It can be replaced through setHandler.
     */
    private GlobalControllerExceptionHandler m_handler = new GlobalControllerExceptionHandler();

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver#getExceptionHandlerMethod
     * (org.springframework.web.method.HandlerMethod, java.lang.Exception)
     */
    @Override
    protected ServletInvocableHandlerMethod getExceptionHandlerMethod(HandlerMethod handlerMethod,
            Exception exception)
    {
        // Handlers found by the superclass, on the controller or in advice beans, take precedence;
        // the global handler is only a fallback.
        ServletInvocableHandlerMethod result = super.getExceptionHandlerMethod(handlerMethod, exception);
        if (result != null)
        {
            return result;
        }
        // The resolver is built from the handler's runtime class on each call, so a subclass set
        // through setHandler contributes its own @ExceptionHandler methods.
        ExceptionHandlerMethodResolver resolver = new ExceptionHandlerMethodResolver(m_handler.getClass());
        Method method = resolver.resolveMethod(exception);
        if (method == null)
        {
            // Returning null lets the next exception resolver in the chain try.
            return null;
        }
        return new ServletInvocableHandlerMethod(m_handler, method);
    }

    /**
     * Get the handler.
     * 
     * @return the handler.
     */
    public GlobalControllerExceptionHandler getHandler()
    {
        return m_handler;
    }

    /**
     * Modify the handler.
     * 
     * @param theHandler The handler to set.
     */
    public void setHandler(GlobalControllerExceptionHandler theHandler)
    {
        m_handler = theHandler;
    }

}
