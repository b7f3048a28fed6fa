package com.torrotix.security.authentication;

/**
 * Authentication failed or could not be carried out.
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, e.g. when the credentials cannot be checked.
     */
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
