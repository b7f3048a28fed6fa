package com.torrotix.commons.web.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Really just stores the login name and password as clear text in the cookie.
 * Not the most secure solution, but at least if the cookie is kept private 
 * it might be OK. Subclass and override the two methods to create a secure one.
 */
public class InsecureCookieAuthenticator extends AbstractCookieAuthenticator {

    /**
     * Creates the insecure value for the cookie.
     * @param login the login
     * @param password the password
     * @return the value to use
     */
    @Override
    String createCookieValue(String login, String password) {
        // Login and password are joined by a colon. Reading splits at the first colon, so
        // "ann:pa:ss" gives login "ann" and password "pa:ss".
        String value = login + ":" + password;
        
        try {
            // URL-encoding keeps the colon and other characters acceptable in a cookie value.
            value = URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            // should never happen
            logger.error("This should never happen", uee);
        }
        
        return value;
    }
    
    /**
     * Gets the login and password from the cookie.
     * @param cookieValue the cookie value to decode
     * @return array with login and password
     */
    @Override
    protected String[] getLoginAndPassword(String cookieValue) {
        String[] result = new String[2];
        
        try {
            String temp = URLDecoder.decode(cookieValue, "UTF-8");
            // A limit of 2 keeps every colon after the first inside the password.
            result = temp.split(":", 2);
        }
        catch (UnsupportedEncodingException uee) {
            // should never happen
            logger.error("This should never happen", uee);
        }

        return result;
    }

}
