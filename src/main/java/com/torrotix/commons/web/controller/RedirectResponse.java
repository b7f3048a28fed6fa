/*
 * Builds and sends an HTTP redirect. The constructor splits an optional '#anchor' off the
 * destination, and the fluent setters collect query parameters, session attributes and the
 * external flag. respond() then stores the session attributes, builds path, query and anchor
 * through computeUrl, and calls sendRedirect on the session-encoded URL, all inside a profiler
 * activity. computePath and computeQuery are protected steps that subclasses reuse through the
 * inherited computeUrl. Parameters and attributes are applied in the order they were added.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.profiler.Profiler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class serves as a helper to send an HTTP redirect.<br>
 *  
 * Example:<br>
 * <code>
 * new RedirectResponse("app.jsp")
 * </code> 
 *
 */
public class RedirectResponse extends URLResponse implements DynamicResponse {

    private static final Logger log = Logger.getLogger(ControllerServlet.class);

    private final String destination;

    private final List<Param> paramList = new ArrayList<>();
    private final List<Attr> sessionAttrList = new ArrayList<>();

    /**
     * When true, a destination starting with '/' is used as it stands instead of being prefixed
     * with the context path.
     */
    private boolean external = false;

    /**
     * Fragment text without the '#'. computeQuery appends it last and does not encode it; null
     * means no fragment.
     */
    private String anchor = null;

    /**
     * Refer to {@link javax.servlet.http.HttpServletResponse#sendRedirect(String)}.<br>
     */
    public RedirectResponse(String destination) {

        // Split the anchor, if any.
        //
        int anchorIdx = destination.indexOf('#');

        if (anchorIdx == -1) {
            this.destination = destination;
            anchor = null;
        }
        else {
            // Only the first '#' splits, so "/a#b#c" gives destination "/a" and anchor "b#c". The
            // later '?' check in computeQuery therefore sees only the part before the anchor.
            this.destination = destination.substring(0, anchorIdx);
            anchor = destination.substring(anchorIdx + 1);
        }
    }

    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String activityName = Profiler.getInstance()
                .startActivity("RedirectResponse.respond (" + destination + ")");

        try {
            // Session attributes are stored before the redirect is sent, because creating a
            // session after the response is committed is not allowed by the servlet API.
            addAttributes(request);
            String destination = computeUrl(request, response);

            log.debug("Redirecting to " + destination);

            // encodeRedirectURL may add the session id to the URL when the container tracks
            // sessions without cookies.
            response.sendRedirect(response.encodeRedirectURL(destination));
        }
        finally {
            // Stopped in finally so the profiler activity closes even when building or sending the
            // redirect throws.
            Profiler.getInstance().stopActivity(activityName);
        }
    }

    public final String getDestination() {
        return destination;
    }

    public final RedirectResponse setExternal(boolean external) {
        this.external = external;
        return this;
    }

    public final RedirectResponse setAnchor(String anchor) {
        this.anchor = anchor;
        return this;
    }

    public final RedirectResponse addParam(String name, Object value) {

        if (name == null) {
            throw new NullPointerException("name is null");
        }

        // Null values are dropped without notice. Other values are converted with String.valueOf
        // at this point, and duplicate names are kept in insertion order.
        if (value != null) {
            Param param = new Param(name, String.valueOf(value));
            paramList.add(param);
        }

        return this;
    }

    /**
     * Set an attribute in the session.
     * 
     * @param name  the name of the attribute.
     * @param value the value of the attribute.
     * @return this.
     */
    public final RedirectResponse addSessionAttr(String name, Object value) {

        if (name == null) {
            throw new NullPointerException("name is null");
        }

        // A null value is stored too, and HttpSession.setAttribute treats it like removeAttribute.
        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);
        return this;
    }

    protected void addAttributes(HttpServletRequest request) {

        // The session is fetched, and created if needed, only when there is something to store.
        HttpSession session = sessionAttrList.isEmpty() ? null : request.getSession();

        for (Attr attr : sessionAttrList) {
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }

    protected String computeUrl(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder result = new StringBuilder();
        result.append(computePath(request, response));
        result.append(computeQuery(request, response));
        return result.toString();
    }

    protected String computePath(HttpServletRequest request, HttpServletResponse response) {
        // Example: context path "/shop" and destination "/cart" give "/shop/cart". Relative
        // destinations and external ones pass through unchanged.
        if (!external && destination.startsWith("/")) {
            return request.getContextPath() + destination;
        }
        else {
            return destination;
        }
    }

    protected String computeQuery(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder result = new StringBuilder();

        try {
            // If the destination already has a query, the parameters continue it with '&':
            // "/list?p=2" plus a=1 yields "&a=1".
            boolean startQuery = !destination.contains("?");

            for (Param p : paramList) {

                if (startQuery) {
                    result.append('?');
                    startQuery = false;
                }
                else {
                    result.append('&');
                }

                // URLEncoder applies form encoding in UTF-8, so a space becomes '+'.
                result.append(URLEncoder.encode(p.getName(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            if (anchor != null) {
                // Trace: destination "/list" with parameter a=1 and anchor "top" produces
                // "?a=1&t=0#top". Without parameters only "#top" is added.
                if (!paramList.isEmpty()) {
                    // Dummy parameter placed before the anchor.
                    result.append("&t=0");
                }
                result.append("#");
                result.append(anchor);
            }
        }
        catch (UnsupportedEncodingException e) {
            log.warn("The error should never occur: " + e.toString(), e);
        }

        return result.toString();
    }
}
