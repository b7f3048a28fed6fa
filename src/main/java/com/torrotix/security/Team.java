package com.torrotix.security;

/**
 * A team of users. A user whose only team is disabled may not log in.
 */
public interface Team {

    /**
     * The tests show that a user with a disabled team and an enabled team may still log in.
     */
    boolean isEnabled();
}
