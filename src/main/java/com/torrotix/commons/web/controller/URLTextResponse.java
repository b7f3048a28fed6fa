/*
 * Computes the same kind of URL as RedirectResponse but returns it as the body of a text/plain
 * response instead of redirecting. The constructor splits off an optional '#anchor', and fluent
 * setters collect query parameters and session attributes. respond() stores those attributes,
 * joins computePath and computeQuery through computeUrl, and writes the bytes with an exact
 * content length, all inside a profiler activity. There is no external flag here, and the URL is
 * not passed through encodeRedirectURL.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.profiler.Profiler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class URLTextResponse extends URLResponse implements DynamicResponse {

    private static final Logger log = Logger.getLogger(ControllerServlet.class);

    private final String destination;

    private final List<Param> paramList = new ArrayList<Param>();
    private final List<Attr> sessionAttrList = new ArrayList<Attr>();


    /**
     * Fragment text without the '#', appended unencoded after the query; null means none.
     */
    private String anchor = null;

    /**
     * Writes the computed URL for the given destination as plain text.<br>
     */
    public URLTextResponse(String destination) {

        // Split the anchor, if any.
        //
        int anchorIdx = destination.indexOf('#');

        if (anchorIdx == -1) {
            this.destination = destination;
            anchor = null;
        }
        else {
            this.destination = destination.substring(0, anchorIdx);
            // Only the first '#' splits: "/a#b#c" gives destination "/a" and anchor "b#c".
            anchor = destination.substring(anchorIdx + 1);
        }
    }

    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String activityName = Profiler.getInstance()
                .startActivity("RedirectResponse.respond (" + destination + ")");

        try {
            // Attributes go into the session before the body is written, while the response is
            // still uncommitted.
            addAttributes(request);
            String destination = computeUrl(request, response);

            response.setContentType("text/plain");
            String encoding = response.getCharacterEncoding();
            // The bytes use the response's character encoding, so the content length matches what
            // is written. An unknown encoding name throws UnsupportedEncodingException, which is
            // an IOException.
            byte[] data = destination.getBytes(encoding);
            response.setContentLength(data.length);
            OutputStream out = response.getOutputStream();
            out.write(data);
            out.flush();
        }
        finally {
            // Runs even when writing fails, so the profiler activity is closed in every case.
            Profiler.getInstance().stopActivity(activityName);
        }
    }

    public final String getDestination() {
        return destination;
    }

    public final URLTextResponse setAnchor(String anchor) {
        this.anchor = anchor;
        return this;
    }

    public final URLTextResponse addParam(String name, Object value) {

        if (name == null) {
            throw new NullPointerException("name is null");
        }

        // Null values are dropped. Other values are converted to strings at this point, and
        // repeated names are all kept.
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
    public final URLTextResponse addSessionAttr(String name, Object value) {

        if (name == null) {
            throw new NullPointerException("name is null");
        }

        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);
        return this;
    }

    protected void addAttributes(HttpServletRequest request) {

        // A session is looked up, or created, only when attributes were added.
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
        // Every destination starting with '/' gets the context path, for example "/shop" plus
        // "/cart" gives "/shop/cart". Other destinations are returned unchanged.
        if (destination.startsWith("/")) {
            return request.getContextPath() + destination;
        }
        else {
            return destination;
        }
    }

    protected String computeQuery(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder result = new StringBuilder();

        try {
            // With "/list?p=2" as destination, the first parameter is joined with '&'; otherwise
            // it starts the query with '?'.
            boolean startQuery = !destination.contains("?");

            for (Param p : paramList) {

                if (startQuery) {
                    result.append('?');
                    startQuery = false;
                }
                else {
                    result.append('&');
                }

                // Names and values are form-encoded as UTF-8, so spaces become '+'.
                result.append(URLEncoder.encode(p.getName(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            if (anchor != null) {
                // Trace: parameter a=1 and anchor "top" give "?a=1&t=0#top". With no parameters
                // only "#top" is added.
                if (!paramList.isEmpty()) {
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
