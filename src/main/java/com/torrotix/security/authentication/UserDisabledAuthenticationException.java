package com.torrotix.security.authentication;

/**
 * The credentials belong to a user who is disabled.
 */
public class UserDisabledAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    /**
     * Checked apart from teams; a disabled user with no teams is refused as well.
     */
    public UserDisabledAuthenticationException(String message) {
        super(message);
    }
}
