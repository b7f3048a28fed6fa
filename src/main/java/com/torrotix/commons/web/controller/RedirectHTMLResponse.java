package com.torrotix.commons.web.controller;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;

/**
 * A URL response here will send an HTML page redirecting to the target URL. The
 * page is built from a template resource with the escaped target URL filled in.
 */
public class RedirectHTMLResponse
extends RedirectResponse {
    private static final String CONTENT_RESOURCE = "RedirectHTMLResponse.html";
    
    public RedirectHTMLResponse(String destination) {
        super(destination);
    }
    
    @Override
    public void respond(HttpServletRequest req, HttpServletResponse resp) 
    throws IOException {
        addAttributes(req);
        resp.setContentType("text/html");

        // get the template
        InputStream templateStream = 
                RedirectHTMLResponse.class.getResourceAsStream(CONTENT_RESOURCE);
        Validate.notNull(templateStream, "Did not find " + CONTENT_RESOURCE + " resource.");
        String content = IO.readText(templateStream);
        
        // set the dest URL
        String url = computeUrl(req, resp);
        // The URL is XML-escaped so quotes and angle brackets cannot break out of the attribute or
        // markup around the placeholder.
        content = content.replace("${DESTINATION}", StringEscapeUtils.escapeXml(url));
        
        // to bytes with the correct encoding
        String encoding = resp.getCharacterEncoding();
        // The body is encoded in the response's own character encoding so Content-Length matches
        // the bytes sent.
        byte[] data = content.getBytes(encoding);
        
        // set the length of the encoded data
        resp.setContentLength(data.length);
        
        // send the data
        OutputStream out = resp.getOutputStream();
        out.write(data);
        out.flush();
    }
}
