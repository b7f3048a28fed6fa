/*
 * Caches one RequestHandler and rebuilds it only when called with a request that is not equal to
 * the cached handler's request, so repeated calls for the same request parse it only once.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.WebException;

import javax.servlet.http.HttpServletRequest;

public class RequestHandlerHelper {

    private RequestHandler handler;
    
    public RequestHandler getRequestHandler(HttpServletRequest request) throws WebException {
        if (this.handler == null) {
            this.handler = new RequestHandler(request);
        }
        else if (!this.handler.getRequest().equals(request)) {
            this.handler = new RequestHandler(request);
        }
        
        return this.handler;
    }
}
