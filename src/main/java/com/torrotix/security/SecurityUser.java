package com.torrotix.security;

import java.util.List;

/**
 * A user as the host application's authenticator returns it.
 */
public interface SecurityUser {

    /**
     * A disabled user may not log in.
     */
    boolean isEnabled();

    /**
     * The teams the user belongs to.
     */
    List<Team> getTeams();
}
