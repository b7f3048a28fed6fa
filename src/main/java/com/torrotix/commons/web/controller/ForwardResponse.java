/*
 * Forwards the request to a fixed server-side destination after copying queued name/value pairs
 * into request and session attributes. Callers chain addAttr and addSessionAttr before respond,
 * which applies the pairs and dispatches inside a profiler activity that is stopped even when
 * forwarding fails.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.profiler.Profiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ForwardResponse extends URLResponse implements DynamicResponse {
    /**
     * Log output goes under the ControllerServlet category, not this class.
     */
    private static final Logger log = Logger.getLogger(ControllerServlet.class);

    private final String destination;
    /**
     * Pairs are kept in insertion order and may repeat a name. A null value is allowed and, under
     * the servlet rules for setAttribute, acts as removing that attribute.
     */
    private final List<Attr> attrList = new ArrayList<Attr>();
    private final List<Attr> sessionAttrList = new ArrayList<Attr>();

    public ForwardResponse(String destination) {
        this.destination = destination;
    }

    public void respond(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException {
        String activityName = 
            Profiler.getInstance().startActivity("ForwardResponse.respond (" + destination + ")");
        try {
            log.debug("Forwarding to " + destination);
            // Attributes are applied in the order they were added, so a later entry with the same
            // name wins. Only session attributes create a session if none exists.
            addAttributes(req);
            req.getRequestDispatcher(destination).forward(req, resp);
        }
        finally {
            Profiler.getInstance().stopActivity(activityName);
        }
    }

    public String getDestination() {
        return destination;
    }
    
    /**
     * Returns this so calls can chain; only the name is checked for null.
     */
    public ForwardResponse addAttr(String name, Object value) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        Attr attr = new Attr(name, value);
        attrList.add(attr);
        
        return this;
    }

    public ForwardResponse addSessionAttr(String name, Object value) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);
        
        return this;
    }
    
    private void addAttributes(HttpServletRequest req) {
        for (Attr attr : attrList) {
            req.setAttribute(attr.getName(), attr.getValue());
        }
        
        // The session stays null only when the list is empty, and then the loop below never runs.
        HttpSession session = sessionAttrList.isEmpty() ? null : req.getSession();
        for (Attr attr : sessionAttrList) {
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }
}
