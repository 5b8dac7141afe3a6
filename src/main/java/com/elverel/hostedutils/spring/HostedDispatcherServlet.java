package com.elverel.hostedutils.spring;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Dispatcher servlet with NoHandlerFoundException throwing enabled.
 * Does maintain all base functionality.
 * 
 */
public class HostedDispatcherServlet extends DispatcherServlet
{
    /**
     * Create dispatcher servlet with NoHandlerFoundException throwing enabled.
     */
    public HostedDispatcherServlet()
    {
        super();
        // Without this, unmapped URLs get the servlet's default 404 instead of a
        // NoHandlerFoundException, and the exception handlers never build their JSON error body.
        setThrowExceptionIfNoHandlerFound(true);
    }

    /**
     * Create dispatcher servlet with NoHandlerFoundException throwing enabled.
     */
    public HostedDispatcherServlet(WebApplicationContext webApplicationContext)
    {
        super(webApplicationContext);
        setThrowExceptionIfNoHandlerFound(true);
    }
}
