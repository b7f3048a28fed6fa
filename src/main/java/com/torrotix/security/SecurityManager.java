package com.torrotix.security;

import com.torrotix.security.authentication.AbstractAuthenticator;

/**
 * Holds the authenticator the host application hands in at startup, for the web layer's
 * authenticators to check logins against.
 */
public class SecurityManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SecurityManager instance = new SecurityManager();

    public static SecurityManager getInstance() {
        return instance;
    }

    /**
     * Volatile, so an authenticator set at startup on one thread is seen by request threads.
     */
    private volatile AbstractAuthenticator authenticator;

    private SecurityManager() {
    }

    /**
     * @throws IllegalStateException if the application has not set an authenticator.
     */
    public AbstractAuthenticator getAuthenticator() {
        // Read once into a local so the null check and the return see the same value.
        AbstractAuthenticator result = authenticator;
        if (result == null) {
            throw new IllegalStateException("SecurityManager has not been set with an authenticator");
        }
        return result;
    }

    public void setAuthenticator(AbstractAuthenticator authenticator) {
        this.authenticator = authenticator;
    }
}
