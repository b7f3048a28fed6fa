/*
 * Hands each incoming request to RequestUtil.setPreviousRequestedUrl and then passes it on
 * unchanged down the filter chain; init and destroy only log.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.util.RequestUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This is a filter to remember the previous requested URL.
 */
public class RememberLastUrlFiler implements Filter {

    private static Logger logger = Logger.getLogger(RememberLastUrlFiler.class);

    // --- interface implementation --------------------------------------------------------------
    
    /**
     * Filter method
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        // The cast assumes an HTTP container, so a plain ServletRequest would fail here with a
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // This runs before the chain, so the URL is recorded before any later filter or servlet
        // handles the request.
        RequestUtil.setPreviousRequestedUrl(request);
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Filter constructor
     */
    public void init(final FilterConfig config) {
        logger.info("Filter initialized");
    }

    /**
     * Filter destructor
     */
    public void destroy() {
        logger.info("Filter destroyed");
    }
}
