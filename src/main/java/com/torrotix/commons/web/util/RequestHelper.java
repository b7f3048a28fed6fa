/*
 * Classifies incoming HTTP requests from their headers. The User-Agent is matched
 * case-insensitively against a short list of browser keywords, and any agent that matches none
 * counts as a tool. The X-Requested-With header marks Ajax calls. The request overloads only read
 * the header and delegate to the String overloads.
 */
package com.torrotix.commons.web.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestHelper {
    
    protected static String USER_AGENT_HEADER = "User-Agent";
    protected static String REQUESTED_WITH_HEADER = "X-Requested-With";
    
    public String getUserAgent(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getHeader(USER_AGENT_HEADER);
    }
    
    public boolean isBrowserUserAgent(HttpServletRequest httpServletRequest) {
        return isBrowserUserAgent(getUserAgent(httpServletRequest));
    }
    
    public boolean isBrowserUserAgent(String userAgent) {
        boolean isKnownBrowser = false;
        
        String[] browserUserAgentKeys = new String[] {
            "Mozilla",
            "Opera",
        };
        
        // StringUtils.containsIgnoreCase returns false for a null agent, so a request with no
        // User-Agent header is not a browser, while "mozilla/5.0" matches.
        for (String browserKeyword : browserUserAgentKeys) {
            if (StringUtils.containsIgnoreCase(userAgent, browserKeyword)) {
                isKnownBrowser = true;
                break;
            }
        }
        return isKnownBrowser;
    }
    
    
    public boolean isToolUserAgent(HttpServletRequest httpServletRequest) {
        return isToolUserAgent(getUserAgent(httpServletRequest));
    }
    
    public boolean isToolUserAgent(String userAgent) {
        boolean isKnownBrowser = isBrowserUserAgent(userAgent);
        // This is exactly the complement of isBrowserUserAgent, so a missing or empty agent counts
        // as a tool.
        return !isKnownBrowser;
    }
    
    public boolean isAjaxRequest(HttpServletRequest httpServletRequest) {
        String xRequestedWith = httpServletRequest.getHeader(REQUESTED_WITH_HEADER);
        // A missing header gives false rather than an exception.
        boolean isAjax = StringUtils.containsIgnoreCase(xRequestedWith, "XMLHttpRequest");
        return isAjax;
    }
}
