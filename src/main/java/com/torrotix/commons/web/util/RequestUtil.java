package com.torrotix.commons.web.util;

import com.torrotix.commons.web.WebConfig;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestUtil {

    /**
     * Constants
     */
    private static final String REQUESTED_PATH = "requestedPath";

    
    /**
     * Set the most recent requested url that is not an ajax, static resource or auth request
     * into the session.
     * 
     * @param request
     */
    public static void setPreviousRequestedUrl(HttpServletRequest request) {
        String requestedPath = request.getRequestURI();

        // Clip out the context path.
        String contextPath = request.getContextPath();
        // Only a leading context path is clipped. With an empty context path, indexOf gives 0 and
        // the replace leaves the path unchanged.
        if (requestedPath.indexOf(contextPath) == 0) {
            requestedPath = requestedPath.replaceFirst(request.getContextPath(), "");
        }
        
        // Don't set ajax calls as requested pages
        boolean ajaxCall = requestedPath.toLowerCase().contains("ajax");

        // These checks use the full URI, not the clipped path, and the suffix match is
        // case-sensitive.
        boolean staticResourceCalled = request.getRequestURI().endsWith(".jpg") ||
                                       request.getRequestURI().endsWith(".jpeg") ||
                                       request.getRequestURI().endsWith(".gif") ||
                                       request.getRequestURI().endsWith(".png") ||
                                       request.getRequestURI().endsWith(".css") ||
                                       request.getRequestURI().endsWith(".js") ||
                                       request.getRequestURI().endsWith(".jsp") ||
                                       request.getRequestURI().endsWith(".ico");
        
        // Don't save auth methods
        boolean authMethodCall = requestedPath.equals(WebConfig.getInstance().getLoginFormTaskMethod()) ||
                                 requestedPath.equals(WebConfig.getInstance().getLoginTaskMethod()) ||
                                 requestedPath.equals(WebConfig.getInstance().getLogoutTaskMethod()) ||
                                 requestedPath.equals(WebConfig.getInstance().getPasswordRecoveryTaskMethod());

        // Only page requests are saved. The query string is appended so the stored path, without
        // the context path, can reproduce the exact page later.
        if (!ajaxCall && !authMethodCall && !staticResourceCalled) {
            if (request.getQueryString() != null) {
                requestedPath += "?" + request.getQueryString();
            }
            // getSession() creates a session if none exists, so recording a page can start a
            // session.
            HttpSession session = request.getSession();

            // Put (overwrite) the requested page URL into the session for later retrieval
            session.setAttribute(REQUESTED_PATH, requestedPath);
        }
    }
    
    public static String getPreviousRequestedUrl(HttpServletRequest request) {
        // This also creates a session if none exists. It returns null when no page has been
        // recorded yet.
        HttpSession session = request.getSession();
        return (String) session.getAttribute(REQUESTED_PATH);
    }
    
    /**
     * 
     * @param modifiedSince the date the client's copy was last modified
     * @param lastModified the resource's last modification time in milliseconds
     * 
     * @return true if the resource was not modified after the modifiedSince date
     */
    public static boolean notModified(Date modifiedSince, Long lastModified) {
        // The result is true only when both dates are present and modifiedSince is equal to or
        // later than lastModified. HTTP dates are whole seconds, so both are compared at whole
        // seconds: a client sending back the Last-Modified it received is not modified.
        boolean notModified = false;
        
        if (lastModified != null && modifiedSince != null) {
            notModified = modifiedSince.getTime() / 1000 >= lastModified.longValue() / 1000;
        }
        
        return notModified;
    }
}
