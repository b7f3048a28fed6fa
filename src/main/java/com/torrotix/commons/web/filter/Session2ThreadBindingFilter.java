/*
 * Binds the HTTP session of each request to the serving thread through CurrentSessionHelper, then
 * runs the rest of the chain. Any helper that hasCurrent reports is unbound first, and then a new
 * helper for this request's session is bound. A ProfilerException from binding becomes a
 * ServletException, and the chain is not called.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.profiler.ProfilerException;
import com.torrotix.commons.web.util.CurrentSessionHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This is a session filter that binds session to thread at the beginning of the request processing
 */
public class Session2ThreadBindingFilter implements Filter {

    private static Logger logger = Logger.getLogger(Session2ThreadBindingFilter.class);

    // --- interface implementation --------------------------------------------------------------

    /**
     * Filter method
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getSession() with no argument creates a session when none exists, so every request
        // passing this filter ends up with one.
        HttpSession session = request.getSession();

        // A helper left bound from earlier work is released first, so the new binding does not sit
        // on top of it.
        if (CurrentSessionHelper.hasCurrent()) {
            CurrentSessionHelper.getCurrent().unbindThread();
        }

        try {
            logger.debug("Binding session " + session.getId() + " to thread #" + Thread.currentThread().getId());
            CurrentSessionHelper helper = new CurrentSessionHelper(session);
            helper.bindCurrentThread();
        }
        catch (ProfilerException e) {
            // Throwing here skips the chain, so the request is not processed without a bound
            // session.
            throw new ServletException("Binding session to thread", e);
        }

        // Nothing unbinds after the chain returns; the binding stays until the next request
        // through this filter replaces it.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Filter constructor
     */
    public void init(FilterConfig filterConfig) {
        logger.info("Filter initialized");
    }

    /**
     * Filter destructor
     */
    public void destroy() {
        logger.info("Filter destroyed");
    }
}
