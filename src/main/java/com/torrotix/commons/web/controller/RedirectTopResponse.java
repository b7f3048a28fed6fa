/*
 * A variant of RedirectResponse that does not send a redirect itself. It stores the session
 * attributes, builds the same URL, and forwards to the REDIRECT_PARENT_JSP page with that URL in
 * the request attribute "redirect2Url".
 */
package com.torrotix.commons.web.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectTopResponse extends RedirectResponse { 
    public static final String REDIRECT_PARENT_JSP = "/WEB-INF/snippets/redirectTop.jsp";
    
    
    public RedirectTopResponse(String destination) {
        super(destination);
    }
    
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        addAttributes(request);
        String destination = computeUrl(request, response);

        request.setAttribute("redirect2Url", destination);
        try {
            request.getRequestDispatcher(REDIRECT_PARENT_JSP).forward(request, response);
        }
        catch (ServletException e) {
            // Only the message of the ServletException is carried into the IOException.
            throw new IOException(e.getMessage());
        }
    }
    
      
}
