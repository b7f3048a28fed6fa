package com.torrotix.commons.web.filter.csrf;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a lightweight CSRF filter.  Requests whose path is accepted by the
 * whitelist are passed through.  Any other request is passed through only if
 * its HTTP referer has the same origin as the request (or one of the allowed
 * origins); requests outside the whitelist with no referer are rejected.
 * The whitelist consists of a list of allowed request paths
 * (i.e. 'includes') and a list of disallowed request paths
 * (i.e. 'excludes').  These lists contain Perl-style regular expressions,
 * and a request path is denied by default; To allow the path, it must match
 * an include pattern and not match any of the exclude patterns.
 *
 * Configure a filter with a whitelist of the following syntax:
 *
 * <pre>
 *     # Allow all requests starting with /task/public
 *     + ^/task/public.*$
 *     # Deny all .ashx file requests
 *     - ^.*\.ashx$
 * </pre>
 *
 * To disable CSRF protection (i.e. pass all requests through) use the system
 * property:
 *
 *     com.torrotix.ubuild.web.csrf.CsrfFilter.disabled
 *
 */
public class CsrfFilter implements Filter {

    private static final Logger log = Logger.getLogger(CsrfFilter.class);

    /**
     * Any one of three system properties turns the filter off. They are read once at class load,
     * so changing them later has no effect.
     */
    private static final boolean disabled = Boolean.getBoolean("com.torrotix.commons.web.filter.csrf.CsrfFilter.disabled")
        || Boolean.getBoolean("com.torrotix.anthill3.web.csrf.CsrfFilter.disabled")
        || Boolean.getBoolean("com.torrotix.ubuild.web.csrf.CsrfFilter.disabled");

    /** The name of the comma- or whitespace-delimited list of allowed origin URLs, e.g., https://build.example. */
    public static final String ALLOWED_ORIGIN_PROP = "com.torrotix.commons.web.filter.csrf.CsrfFilter.allowedOrigins";

    private static final List<URL> allowedOrigins;

    static {
        String allowedOriginProp = System.getProperty(ALLOWED_ORIGIN_PROP);
        List<URL> allowedOriginList = new ArrayList<URL>();
        if (allowedOriginProp != null && !allowedOriginProp.isEmpty()) {
            for (String token : allowedOriginProp.split("[,\\s]+")) {
                token = token.trim();
                if (!token.isEmpty()) {
                    try {
                        allowedOriginList.add(new URL(token));
                    }
                    catch (MalformedURLException e) {
                        log.warn("Could not parse allowed origin from " + token, e);
                    }
                }
            }
        }
        allowedOrigins = Collections.unmodifiableList(allowedOriginList);
    }

    /** The whitelist of request paths accepted without a referer check. */
    Whitelist whitelist;

    String csrfErrorPage;

    public void init(final FilterConfig config) throws ServletException {
        // When disabled, no init parameter is read or checked and whitelist stays null. doFilter
        // never consults it in that state.
        if (disabled) {
            return;
        }
        // errorPage is required and trimmed. It is used as a dispatcher path for rejected
        // requests.
        csrfErrorPage = config.getInitParameter("errorPage");
        if (csrfErrorPage == null) {
            throw new ServletException("CSRF filter init: no errorPage specified");
        }
        csrfErrorPage = csrfErrorPage.trim();
        if (csrfErrorPage.isEmpty()) {
            throw new ServletException("CSRF filter init: empty errorPage specified");
        }
        String whitelistStr = config.getInitParameter("whitelist");
        if (whitelistStr == null) {
            throw new ServletException("CSRF filter init: no whitelist");
        }
        WhitelistBuilder builder = new WhitelistBuilder();
        try {
            // Whitelist syntax errors become ServletException, so the filter fails to initialize.
            whitelist = builder.build(IO.buffer(IO.reader(whitelistStr)));
        }
        catch (IOException e) {
            throw new ServletException("CSRF filter init: invalid whitelist", e);
        }
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException {
        // This starts true so non-HTTP requests, and all requests while disabled, pass straight
        // through.
        boolean accepted = true;
        if (!disabled) {
            if (request instanceof HttpServletRequest) {
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                String path = httpRequest.getRequestURI();
                String referer = httpRequest.getHeader("Referer");

                boolean proxied = false;
                String proxyHost = null;

                // Whitelisted paths skip the referer check entirely. A non-whitelisted request
                // without a Referer header stays rejected.
                accepted = whitelist.isAccepted(path);
                if (!accepted && referer != null) {
                    String requestUrl = httpRequest.getRequestURL().toString();
                    // With a non-blank X-Forwarded-Host, the comparison uses the forwarded host,
                    // proto and port in place of the request URL's own. The remote host is
                    // captured only for the warning below.
                    String forwardHost = httpRequest.getHeader("X-Forwarded-Host");
                    String forwardProto = httpRequest.getHeader("X-Forwarded-Proto");
                    String forwardPort = httpRequest.getHeader("X-Forwarded-Port");
                    proxied = StringUtils.isNotBlank(forwardHost);
                    if (proxied) {
                        proxyHost = httpRequest.getRemoteHost();
                    }
                    accepted = isAcceptable(requestUrl, referer, forwardHost, forwardProto, forwardPort);
                }
                if (!accepted) {
                    log.warn(String.format("Possible CSRF attack:%n  path=%s%n  referer=%s%n  proxied=%s%n  proxy-source=%s",
                        path, StringUtils.defaultIfBlank(referer, "none"), proxied,
                        StringUtils.defaultIfBlank(proxyHost, "none")));

                    // Set some additional vars for use in rendering the filter's error page
                    StringBuilder uri = new StringBuilder();
                    uri.append(request.getScheme());
                    uri.append("://");
                    uri.append(request.getServerName());
                    uri.append(":");
                    uri.append(httpRequest.getServerPort());
                    String baseUri = uri.toString() + httpRequest.getContextPath();

                    uri.append(httpRequest.getRequestURI());
                    if (StringUtils.isNotEmpty(httpRequest.getQueryString())) {
                        uri.append("?");
                        uri.append(httpRequest.getQueryString());
                    }

                    request.setAttribute("baseUri", baseUri);
                    request.setAttribute("requestedUri", uri.toString());

                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    // The 403 status is set before the forward; the error page renders the body.
                    httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN, "Possible CSRF attack");
                    request.getRequestDispatcher(csrfErrorPage).forward(request, response);
                }
            }
        }

        // A rejected request is not passed down the chain, because the forward above has already
        // produced the response.
        if (accepted) {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }

    /**
     * Test if the referer is acceptable.
     * @param referer must be non-null URL string
     * @return true if the request is acceptable, or
     *   false if the referer does not match the origin server of
     *   the Http request
     */
    boolean isAcceptable(final String request, final String referer,
        final String forwardHost, String forwardProto, final String forwardPort) {
        boolean accepted;
        try {
            URL refererUrl = new URL(referer);
            URL requestUrl = new URL(request);
            // A missing X-Forwarded-Proto falls back to the referer's scheme. A missing or
            // non-numeric X-Forwarded-Port falls back to the referer's port, its explicit one or
            // else its scheme's default, never the port the request reached this server on.
            if (StringUtils.isNotEmpty(forwardHost)) {
                if (forwardProto == null) {
                    forwardProto = refererUrl.getProtocol();
                }
                int refererPort = getPort(refererUrl);
                if (forwardPort != null) {
                    try {
                        refererPort = Integer.valueOf(forwardPort);
                    }
                    catch (NumberFormatException e) {
                        // keep the referer port
                    }
                }
                requestUrl = replaceOrigin(requestUrl, forwardProto, forwardHost, refererPort);
            }
            accepted = isSameOrigin(requestUrl, refererUrl);
            if (!accepted) {
                // Allowed origins are tried in order, and the loop stops after the first match.
                for (URL allowedOrigin : allowedOrigins) {
                    if (accepted) {
                        break;
                    }
                    accepted = isSameOrigin(allowedOrigin, refererUrl);
                }
            }
        }
        catch (MalformedURLException e) {
            // An unparsable request or referer URL rejects the request.
            log.error("Unable to parse request or referer URLs", e);
            accepted = false;
        }
        return accepted;
    }

    boolean isSameOrigin(URL x, URL y) {
        String xScheme = toLowerCase(x.getProtocol());
        String xHost = toLowerCase(x.getHost());
        int xPort = getPort(x);
        String yScheme = toLowerCase(y.getProtocol());
        String yHost = toLowerCase(y.getHost());
        int yPort = getPort(y);
        return equals(xScheme, yScheme)
            && equals(xHost, yHost)
            && xPort == yPort;
    }

    private String toLowerCase(String s) {
        // Locale.US keeps lowercasing independent of the default locale, whose case rules can
        // differ.
        return s == null ? s : s.toLowerCase(Locale.US);
    }

    private boolean equals(Object x, Object y) {
        return (x == y) || (x != null && x.equals(y));
    }

    /**
     * This returns the explicit port, or else 80 for http and 443 for https. Other schemes use the
     * handler's default, which may be -1.
     */
    private int getPort(URL u) {
        int result = u.getPort();
        if (result == -1) {
            String scheme = toLowerCase(u.getProtocol());
            if ("http".equals(scheme)) { //$NON-NLS-1$
                result = 80;
            }
            else if ("https".equals(scheme)) { //$NON-NLS-1$
                result = 443;
            }
            else {
                // Let the URL handler figure out the default port.
                result = u.getDefaultPort();
            }
        }
        return result;
    }

    private URL replaceOrigin(URL u, String protocol, String host, int port)
        throws MalformedURLException {
        if (protocol == null) {
            protocol = u.getProtocol();
        }
        if (port == -1) {
            port = u.getPort();
        }
        // Only the path is carried over; query and fragment are dropped, and isSameOrigin ignores
        // them anyway.
        return new URL(protocol, host, port, u.getPath());
    }

}
