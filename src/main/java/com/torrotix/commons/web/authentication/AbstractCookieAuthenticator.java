package com.torrotix.commons.web.authentication;

import static com.torrotix.commons.web.WebConstants.LOGIN_COOKIE_SUFFIX;

import com.torrotix.commons.web.WebException;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.AbstractAuthenticator;
import com.torrotix.security.authentication.AuthenticationException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Encapsulates authentication via cookies.
 */
public abstract class AbstractCookieAuthenticator {
    /**
     * Logger shared with subclasses.
     */
    protected static Logger logger = Logger.getLogger(AbstractCookieAuthenticator.class);

    /**
     * Authenticates the request using the stored cookie.
     * @param request the incoming request.
     * @param response storage for response cookies
     * @return the authenticated user (null if no such or bad user authentication)
     * @throws AuthenticationException if the credential fail
     */
    public SecurityUser authenticate(HttpServletRequest request, HttpServletResponse response)
        throws AuthenticationException {
        
        // The result stays null when no cookie is present, or when the cookie yields no login and
        // password. In the second case the cookie is also cleared.
        SecurityUser result = null;
        String cookieValue = getValue(request);
        
        if (cookieValue != null) {
            try {
                String[] loginAndPassword = getLoginAndPassword(cookieValue);
                if (loginAndPassword != null) {
                    AbstractAuthenticator authenticator =
                            com.torrotix.security.SecurityManager.getInstance().getAuthenticator();
                    result = authenticator.authenticate(
                            request, 
                            loginAndPassword[0], 
                            loginAndPassword[1]);
                }
                else {
                    // A cookie that decodes to nothing is removed, so it is not processed again on
                    // every request.
                    delete(request, response);
                }
            }
            catch (AuthenticationException are) {
                // Rejected credentials clear the cookie before rethrowing, so the same values are
                // not replayed on later requests.
                delete(request, response);
                throw are;
            }
            catch (WebException we) {
                delete(request, response);
                // Cookie decoding errors are reported as AuthenticationException, the type callers
                // of authenticate already handle.
                throw new AuthenticationException("Login cookie processing", we);
            }
        }
        
        return result;
    }
    
    /**
     * Adds the cookie to the response.
     * @param response the response to modify.
     * @throws WebException if the request is malformed.
     */
    public void store(String login, String password, HttpServletRequest request, HttpServletResponse response) throws WebException {
        String cookieValue = createCookieValue(login, password);
        Cookie rememberMeCookie = new Cookie(getCookieName(request), cookieValue);
        rememberMeCookie.setPath("/");
        // Integer.MAX_VALUE seconds makes the cookie effectively permanent until delete() expires
        // it.
        rememberMeCookie.setMaxAge(Integer.MAX_VALUE);
        // the credentials are kept from scripts, and from plain http when the login came over https
        rememberMeCookie.setHttpOnly(true);
        rememberMeCookie.setSecure(request.isSecure());
        response.addCookie(rememberMeCookie);
    }


    /**
     * Clears the cookie if it is present on the client side.
     * @param request the client request.
     * @param response the client response.
     */
    public void delete(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Every cookie carrying the login cookie name is expired, not just the first.
                if (cookie.getName().equals(getCookieName(request))) {
                    // Max age 0 with the same "/" path used by store() makes the browser drop it.
                    // A different path would leave the stored cookie in place.
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    response.addCookie(cookie);
                }
            }
        }
    }
    
    /**
     * Gets the raw value for processing.
     * @param request the incoming request.
     * @return the raw cookie value (null if there isn't one)
     */
    protected String getValue(HttpServletRequest request) {
        // getCookieName calls request.getSession(), which creates a session if none exists yet.
        String cookieName = getCookieName(request);
        String result = null;
        
        Cookie[] cookies = request.getCookies();
        
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // If several cookies share the name, the first one sent wins.
                if (cookie.getName().equals(cookieName)) {
                    result = cookie.getValue();
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * The cookie name used by this authenticator. Useful for differentiating users on different
     * instances or applications.
     */
    protected String getCookieName(HttpServletRequest request) {
        // remove spaces from servlet context name
        return (request.getSession().getServletContext().getServletContextName() + LOGIN_COOKIE_SUFFIX).replaceAll(" ", "");
    }
    
    /**
     * Gets the login and password as an array of Strings.
     * @param cookieValue the raw value for processing.
     * @return an array with the login and password in it (null if invalid)
     * @throws WebException if the cookie is processed incorrectly.
     */
    protected abstract String[] getLoginAndPassword(String cookieValue) throws WebException;
    
    /**
     * Creates a string for the value of the cookie. 
     * @param login the user's login.
     * @param password the user's password.
     * @return the string value of the cookie.
     * @throws WebException if the value it generating is invalid.
     */
    abstract String createCookieValue(String login, String password) throws WebException;
}
