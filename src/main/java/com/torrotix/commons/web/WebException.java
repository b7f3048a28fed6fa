package com.torrotix.commons.web;

/**
 * Signals a failure while handling a web request, such as an unreadable form upload or a login
 * cookie that cannot be encoded or decoded.
 */
public class WebException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebException(String message) {
        super(message);
    }

    public WebException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null for a null cause, as in Exception.
     */
    public WebException(Throwable cause) {
        super(cause);
    }
}
