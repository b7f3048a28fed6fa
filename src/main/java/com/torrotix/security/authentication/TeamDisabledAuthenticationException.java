package com.torrotix.security.authentication;

/**
 * The credentials belong to a user whose team is disabled.
 */
public class TeamDisabledAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    /**
     * As the tests show, this is raised when the user's only team is disabled.
     */
    public TeamDisabledAuthenticationException(String message) {
        super(message);
    }
}
