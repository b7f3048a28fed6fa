package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.authentication.HttpAuthenticator;
import com.torrotix.commons.web.controller.ControllerServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * This is a servlet filter that checks if certain URLs must be called over secure channel. If user is not
 * logged in, the URL is not in a public area and request is sent over insecure channel then user is
 * redirected to secure channel. If user is already logged in (or a public area is requested) and request
 * is sent over secure channel then user is redirected to insecure channel. URLs matching the secure area
 * patterns are allowed to be called over secure channel.
 */
public class SecureRequestFiler implements Filter {

    private static Logger logger = Logger.getLogger(SecureRequestFiler.class);

    private List<String> ignoredServletPaths = new ArrayList<String>();

    private int httpPort = 8080;

    private int httpsPort = 8443;

    // --- interface implementation --------------------------------------------------------------

    /**
     * Filter method
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String servletPath = request.getServletPath();
        // Servlet paths from the "ignored-servlet-paths" init parameter bypass every scheme check.
        // The match is exact, so "/x" does not cover "/x/y".
        if (!ignoredServletPaths.contains(servletPath)) {

            boolean authenticated = HttpAuthenticator.getAuthenticatedUser(request) != null;
            String uri = request.getRequestURI();
            String query = request.getQueryString();
            String server = request.getServerName();

            List<String> publicAreaPatterns = WebConfig.getInstance().getPublicAreaPatterns();
            List<String> secureAreaPatterns = WebConfig.getInstance().getSecureAreaPatterns();

            String className = null;
            String methodName = null;
            try {
                // The method name is extracted first. If the class extraction then throws,
                // className stays null and the request is matched as "/" below.
                methodName = ControllerServlet.extractMethodName(request.getPathInfo());
                className = ControllerServlet.extractClassName(request.getPathInfo());
            }
            catch (Exception e) {
                // not a task call; it is matched as the root path below
            }

            // Only these suffixes count as static. They skip pattern matching, so both area flags
            // stay false. An anonymous HTTP image request is therefore sent to HTTPS, and an
            // authenticated HTTPS image request is sent to HTTP.
            boolean staticResourceCalled = request.getRequestURI().endsWith(".jpg")
                    || request.getRequestURI().endsWith(".jpeg") || request.getRequestURI().endsWith(".gif")
                    || request.getRequestURI().endsWith(".png") || request.getRequestURI().endsWith(".css")
                    || request.getRequestURI().endsWith(".js") || request.getRequestURI().endsWith(".jsp")
                    || request.getRequestURI().endsWith(".ico");

            String requestedTaskMethod = null;
            if (!staticResourceCalled) {
                if (className != null) {
                    try {
                        // An unknown class is ignored, and the request is then matched as "/".
                        Class<?> taskClass = Class.forName(className);
                        if (methodName != null) {
                            requestedTaskMethod = ControllerServlet.classMethodUrl(taskClass, methodName);
                        }
                    }
                    catch (ClassNotFoundException e1) {
                        // class not found
                    }
                }
            }

            // non-task, non-static request is matched as the root path
            if (requestedTaskMethod == null && !staticResourceCalled) {
                requestedTaskMethod = "/";
            }

            boolean publicAreaRequested = false;
            boolean secureAreaRequested = false;
            if (requestedTaskMethod != null) {
                for (String publicAreaPattern : publicAreaPatterns) {
                    // Patterns are compiled on every request. matches() needs the whole string to
                    // match, so pattern "/public" does not accept "/public/x".
                    Pattern pattern = Pattern.compile(publicAreaPattern);
                    Matcher matcher = pattern.matcher(requestedTaskMethod);
                    publicAreaRequested = matcher.matches();
                    if (publicAreaRequested) {
                        break;
                    }
                }

                for (String secureAreaPattern : secureAreaPatterns) {
                    Pattern pattern = Pattern.compile(secureAreaPattern);
                    Matcher matcher = pattern.matcher(requestedTaskMethod);
                    secureAreaRequested = matcher.matches();
                    if (secureAreaRequested) {
                        break;
                    }
                }
            }

            // The favicon for a site is loaded regardless of if a user is logged in or not, so it needs to be excluded from this filter
            if (uri.endsWith("favicon.ico")) {
                filterChain.doFilter(servletRequest, servletResponse);
            }
            else if (!authenticated && !publicAreaRequested && !request.getScheme().toLowerCase().equals("https")) {
                logger.debug("Redirecting " + uri + " to HTTPS");
                String scheme = "https";
                String redirect = scheme + "://" + server + ":" + httpsPort + uri;
                if (query != null) {
                    redirect += "?" + query;
                }

                response.sendRedirect(redirect);
            }
            else if ((authenticated || publicAreaRequested) && !request.getScheme().toLowerCase().equals("http") && !secureAreaRequested) {
                logger.debug("Redirecting " + uri + " to HTTP");
                String scheme = "http";
                String redirect = scheme + "://" + server + ":" + httpPort + uri;
                if (query != null) {
                    redirect += "?" + query;
                }

                response.sendRedirect(redirect);
            }
            else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }
        else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Filter constructor
     */
    public void init(final FilterConfig config) {
        // Paths are separated by ";" and trimmed, so " /a ; /b" gives "/a" and "/b". An empty
        // segment adds "".
        String ignoredServletPaths = config.getInitParameter("ignored-servlet-paths");
        if (ignoredServletPaths != null) {
            String[] split = ignoredServletPaths.split(";");
            for (String s : split) {
                s = s.trim();
                this.ignoredServletPaths.add(s);
            }
        }
        try {
            // A missing or non-numeric value makes parseInt throw (null included). The default
            // 8080 is then kept and a warning logged.
            httpPort = Integer.parseInt(config.getInitParameter("http-port"));
        }
        catch (Exception e) {
            logger.warn("Incorrect HTTP port value: " + config.getInitParameter("http-port") + ", using default " + httpPort);
        }
        try {
            // Same rule as the HTTP port; the default here is 8443.
            httpsPort = Integer.parseInt(config.getInitParameter("https-port"));
        }
        catch (Exception e) {
            logger.warn("Incorrect HTTPS port value: " + config.getInitParameter("https-port") + ", using default " + httpsPort);
        }
        logger.info("Filter initialized");
        if (!this.ignoredServletPaths.isEmpty()) {
            logger.info("    ignored servlet paths: " + this.ignoredServletPaths);
        }
    }

    /**
     * Filter destructor
     */
    public void destroy() {
        logger.info("Filter destroyed");
    }
}
