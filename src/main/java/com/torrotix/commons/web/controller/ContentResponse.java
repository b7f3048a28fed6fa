package com.torrotix.commons.web.controller;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * A simple response that writes given content to the client. The caller sets the
 * content and content type at construction time.
 * 
 */
public class ContentResponse implements DynamicResponse {
    private String contentType;
    private String content;
    private String fileName;


    /**
     * Create a text/html response for the given content.
     * 
     * @param content the data
     */
    public ContentResponse(String content) {
        this("text/html", content);
    }

    /**
     * Create a response for the given content of the given type.
     * 
     * @param contentType the mime content type
     * @param content the data
     */
    public ContentResponse(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }
    
    /**
     * Set the file name.
     * 
     * @param fileName the filename
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFileName() {
        return fileName;
    }

    /**
     * The content type is set before the character encoding is read, so a charset given in the
     * type decides how the text is turned into bytes.
     */
    public void respond(HttpServletRequest req, HttpServletResponse resp)
    throws Exception {
        resp.setContentType(contentType);
        
        // to bytes with the correct encoding
        String encoding = resp.getCharacterEncoding();
        // The Content-Length must be the encoded byte count, not the character count; for example
        // "é" is 2 bytes in UTF-8.
        byte[] data = content.getBytes(encoding);

        // set the file name, if any
        if (StringUtils.isNotEmpty(fileName)) {
            String header = "inline; filename=\""
                    + fileName.replaceAll("\"", "\\\\\"") + "\"";
            resp.setHeader("Content-disposition", header);
        }
        
        // set the length of the encoded data
        resp.setContentLength(data.length);
        
        // send the data
        OutputStream out = resp.getOutputStream();
        out.write(data);
        out.flush();
    }
}
