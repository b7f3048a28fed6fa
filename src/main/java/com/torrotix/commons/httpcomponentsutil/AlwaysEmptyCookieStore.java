package com.torrotix.commons.httpcomponentsutil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A cookie store that keeps nothing, for clients that ignore cookies.
 */
public class AlwaysEmptyCookieStore implements CookieStore {

    @Override
    public void addCookie(Cookie cookie) {
        // cookies are dropped, so the store stays empty
    }

    @Override
    public List<Cookie> getCookies() {
        // An immutable empty list, so callers cannot add cookies through it either.
        return Collections.emptyList();
    }

    @Override
    public boolean clearExpired(Date date) {
        // nothing is stored, so nothing can expire
        return false;
    }

    @Override
    public void clear() {
        // nothing is stored, so there is nothing to clear
    }
}
