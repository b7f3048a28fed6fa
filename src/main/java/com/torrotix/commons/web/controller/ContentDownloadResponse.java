package com.torrotix.commons.web.controller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that acts as a file download. A content disposition header
 * is set with the given file name and content type is derived from the
 * files extension, defaulted to application/octet-stream.
 */
public class ContentDownloadResponse implements DynamicResponse {
    /**
     * Maps the file extension to a MIME type; unknown extensions give application/octet-stream.
     */
    private final static MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();

    private final String contentType;
    private final String fileName;
    private final InputStream content;

    /**
     * Create a response for the given binary content.
     * 
     * @param fileName the filename
     * @param content the bytes of data
     */
    public ContentDownloadResponse(String fileName, byte[] content) {
    	this(fileName, new ByteArrayInputStream(content), 
    		mimeTypeMap.getContentType(fileName));
    }

    /**
     * Create a response for the given content.
     * 
     * @param fileName the filename
     * @param content an input stream with the data
     * @param contentType the mime content type
     */
    public ContentDownloadResponse(String fileName, InputStream content, String contentType) {
        // Fails at construction rather than later in respond.
        if (fileName == null) {
            throw new NullPointerException("File Name can not be null");
        }

        if (content == null) {
            throw new NullPointerException("Content can not be null");
        }
        
        this.fileName = fileName;
        this.content = content;
        this.contentType = contentType;
    }

    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // set headers for the response
        response.setContentType(contentType);
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");
        // quote the file name
        String header = "attachment; filename=\""
            + fileName.replaceAll("\"", "\\\\\"") + "\"";
        response.setHeader("Content-disposition", header);
        
        // send the response
        try {
            // copy the content to response's OutputStream
            OutputStream os = response.getOutputStream();
            byte[] bytes = new byte[4096];
            int numRead;
            // A read of -1 marks end of stream; a 0-byte read loops again. The content stream is
            // not closed here.
            while ((numRead = content.read(bytes)) >= 0) {
            os.write(bytes, 0, numRead);
            }
            os.flush();
        }
        catch (Exception e) {
            // Any copy failure, including an I/O error from a client disconnect, surfaces as a
            // ServletException.
            throw new ServletException(e);
        }
    }
}
