package com.torrotix.commons.web.filter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Adds last modified date for files.
 */
public class SoftCachingFilter implements Filter {

    private static Logger logger = Logger.getLogger(SoftCachingFilter.class);

    /**
     * This map is static, so all instances share it, and it is never cleared. It holds only paths
     * with a file, and the first date recorded for a path is kept, so later changes to the file do
     * not alter the header.
     */
    private static Map<String, Date> file2modifiedDate = new ConcurrentHashMap<String, Date>();

    /**
     * This is the HTTP-date layout. Locale.US keeps day and month names in English, and the
     * initializer below fixes the zone to GMT. SimpleDateFormat is not thread safe, so it is used
     * under its own lock.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    private FilterConfig filterConfig;

    {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // --- interface implementation --------------------------------------------------------------

    /**
     * Filter method
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The request URI less the context path is resolved as a path inside the web application.
        String uri = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        // The real path is null when the application runs from an unexpanded archive.
        String realPath = filterConfig.getServletContext().getRealPath(uri);
        if (realPath != null && !file2modifiedDate.containsKey(realPath)) {
            File file = new File(realPath);
            if (file.exists()) {
                file2modifiedDate.put(realPath, new Date(file.lastModified()));
            }
        }
        // A path with no file is dated at the request and not stored.
        Date modifiedDate = realPath == null ? new Date() : file2modifiedDate.getOrDefault(realPath, new Date());
        synchronized (dateFormat) {
            httpResponse.setHeader("Last-Modified", dateFormat.format(modifiedDate));
        }
        // Headers are set before the chain runs, so they are in place before any content is
        // written. "public" lets shared caches store the response.
        httpResponse.setHeader("Cache-Control", "public");
        filterChain.doFilter(request, response);
    }

    /**
     * Filter constructor
     */
    public void init(final FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        logger.info("Filter initialized");
    }

    /**
     * Filter destructor
     */
    public void destroy() {
        logger.info("Filter destroyed");
    }
}
