package com.torrotix.security.authentication;

import com.torrotix.security.SecurityUser;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a login and password; the host application implements it and hands it to
 * {@link com.torrotix.security.SecurityManager#setAuthenticator(AbstractAuthenticator)}.
 */
public abstract class AbstractAuthenticator {

    /**
     * @param request the request the credentials came with.
     * @return the user with these credentials, or null if there is none.
     * @throws AuthenticationException if the credentials are refused or cannot be checked.
     */
    public abstract SecurityUser authenticate(HttpServletRequest request, String login, String password)
    throws AuthenticationException;
}
