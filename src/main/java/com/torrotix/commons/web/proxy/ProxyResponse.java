/*
 * Holds one proxied HTTP response: status, a read-only header list, a body stream and an optional
 * lock grant. It derives the Last-Modified date, MIME type and charset from the headers. Setters
 * are package-private and are filled by ProxyResponseFactory and FileWritingProxyResponse. close
 * closes the body, releases the grant and marks the response closed, after which getEntity throws.
 */
package com.torrotix.commons.web.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.internet.ContentType;

class ProxyResponse 
implements Closeable {

    public static final String LAST_MODIFIED_HEADER = "Last-Modified";
    public static final String MODIFIED_SINCE_HEADER = "If-Modified-Since";

    /**
     * A new formatter is returned on each call because SimpleDateFormat instances are not
     * thread-safe.
     */
    public static DateFormat newHeaderDateFormat() {
        // Example:
        // EEE, dd MMM yyyy HH:mm:ss z
        // Sun, 09 Nov 2014 19:15:55 GMT
        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss z", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    boolean closed = false;
    int statusCode;
    String statusReason;
    List<ProxyResponseHeader> headers;
    
    InputStream entity;
    /**
     * Released by close when non-null.
     */
    KeyedLockManager.LockGrant lockGrant;
    
    public ProxyResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }
    
    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusReason() {
        return statusReason;
    }
    
    void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    /**
     * Returns null when no Last-Modified header exists; an unparseable value throws a
     * RuntimeException that wraps the ParseException.
     */
    public Date getLastModified() {
        Date result = null;
        ProxyResponseHeader header = getFirstHeader(LAST_MODIFIED_HEADER);
        if (header != null) {
            DateFormat headerDateFormat = ProxyResponse.newHeaderDateFormat();
            String headerValue = header.getValue();
            try {
                result = headerDateFormat.parse(headerValue);
            }
            catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Name matching ignores case and returns the first match in header order, so "content-type"
     * finds "Content-Type".
     */
    protected ProxyResponseHeader getFirstHeader(String headerName) {
        for (ProxyResponseHeader h : getHeaders()) {
            if (h.getName().equalsIgnoreCase(headerName)) {
                return h;
            }
        }
        return null;
    }
    
    /**
     * A malformed Content-Type yields null rather than an exception, unlike getLastModified.
     */
    protected ContentType getContentType() {
        ProxyResponseHeader h = getFirstHeader("Content-Type");
        if (h == null) {
            return null;
        }
        try {
            return new ContentType(h.getValue());
        }
        catch (javax.mail.internet.ParseException e) {
            return null;
        }
    }

    public String getMimeType() {
        ContentType contentType = getContentType();
        String baseType = null;
        if (contentType != null) {
            baseType = contentType.getBaseType();
        }
        return baseType;
    }

    public Charset getCharset() {
        ContentType contentType = getContentType();
        if (contentType == null) {
            return null;
        }
        String charsetName = contentType.getParameter("charset");
        Charset charset = null;
        if (charsetName != null) {
            // Charset.forName throws an unchecked exception for an unknown or illegal charset
            // name.
            charset = Charset.forName(charsetName);
        }
        return charset;
    }

    public List<ProxyResponseHeader> getHeaders() {
        return Collections.unmodifiableList(headers);
    }
    
    void setHeaders(List<ProxyResponseHeader> headers) {
        // Copies the caller's list, so later changes to it do not show through this response.
        this.headers = Collections.unmodifiableList(new ArrayList<ProxyResponseHeader>(headers));
    }
    
    public InputStream getEntity()
    throws IOException {
        // Only reads of the body are refused after close; status and headers stay readable.
        if (this.closed) {
            throw new IOException("ProxyResponse is closed");
        }
        return this.entity;
    }
    
    void setEntity(InputStream entity) {
        this.entity = entity;
    }
    
    @Override
    public void close()
    throws IOException {
        // The entity is closed first, then the lock grant is released, so the cached content is
        // not unlocked while still open. The grant is released even when closing the entity fails.
        try {
            if (this.entity != null) {
                this.entity.close();
            }
        }
        finally {
            if (lockGrant != null) {
                lockGrant.release();
            }
            this.closed = true;
        }
    }
}
