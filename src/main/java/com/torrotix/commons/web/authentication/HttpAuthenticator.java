package com.torrotix.commons.web.authentication;

import static com.torrotix.commons.web.WebConstants.LOGIN_NAME;
import static com.torrotix.commons.web.WebConstants.PASSWORD;
import static com.torrotix.commons.web.WebConstants.REMEMBER_ME;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.WebException;
import com.torrotix.commons.web.controller.RequestHandler;
import com.torrotix.commons.web.controller.RequestHandlerHelper;
import com.torrotix.persistence.PersistenceException;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.Team;
import com.torrotix.security.authentication.AbstractAuthenticator;
import com.torrotix.security.authentication.AuthenticationException;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.authentication.TeamDisabledAuthenticationException;
import com.torrotix.security.authentication.UserDisabledAuthenticationException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The simplest authenticator that uses HTTP.
 */
public class HttpAuthenticator {

    /** Session key for storing user object. */
    private static final String USER_KEY = HttpAuthenticator.class.getName() + ".User";
    
    /**
     * Authenticates the user using a cookie or data from request handler.
     * @param request the server request (required for session)
     * @param response a response storage place if within servlet context
     * @param cookie flag for using cookies
     * @param form flag for using form validation
     * @return the authenticated user.
     * @throws AuthenticationException if validation fails.
     * @throws PersistenceException if the repo fails.
     */
    public static SecurityUser authenticate(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean cookie,
            boolean form) throws WebException,
            AuthenticationException,
            PersistenceException {

        // A user already in the session skips both cookie and form login. The enabled checks below
        // still run on every call.
        SecurityUser result = getAuthenticatedUser(request);
        if (result == null) {
            if (cookie) {
                AbstractCookieAuthenticator authenticator = WebConfig.getInstance().getCookieAuthenticator();
                result = authenticator.authenticate(request, response);
            }
            
            // Form login is tried only when the cookie gave no user. Request handler values take
            // precedence over request attributes of the same name.
            if (form && result == null) {
                RequestHandler requestHandler = new RequestHandlerHelper().getRequestHandler(request);
                
                String loginName = requestHandler.getString(LOGIN_NAME);
                if (loginName == null) {
                    loginName = (String) request.getAttribute(LOGIN_NAME);
                }
    
                String password = requestHandler.getString(PASSWORD);
                if (password == null) {
                    password = (String) request.getAttribute(PASSWORD);
                }
    
                boolean rememberMe = requestHandler.getBoolean(REMEMBER_ME);
                
                // An empty or missing login or password skips authentication, leaving result null.
                if ((loginName != null) && (loginName.length() > 0)
                        && (password != null) && (password.length() > 0)) {
                    
                    AbstractAuthenticator authenticator =
                            com.torrotix.security.SecurityManager.getInstance().getAuthenticator();
                    result = authenticator.authenticate(request, loginName, password);
                }
    
                // drop any user already bound to this thread
                if (CurrentUserHelper.hasCurrent()) {
                    CurrentUserHelper.getCurrent().unbindThread();
                }
                
                if (result != null) {
                    // bind CurrentUserHelper if we log in anyway
                    CurrentUserHelper currentUserHelper = new CurrentUserHelper(result);
                    currentUserHelper.bindCurrentThread();
                }
                
                // only remember if we logged in 
                if ((result != null) && (response != null) && rememberMe) {
                    AbstractCookieAuthenticator authenticator =
                            WebConfig.getInstance().getCookieAuthenticator();
                    // The cookie holds the login and password as entered. Later visits run them
                    // through the authenticator again.
                    authenticator.store(loginName, password, request, response);
                }
            }
        }
        
        if (result != null) {
            // These checks also run for users found in the session, so disabling a user takes
            // effect on their next request.
            if (!result.isEnabled()) {
                throw new UserDisabledAuthenticationException("User disabled");
            }
    
            List<Team> teams = result.getTeams();
            // A team is checked only when the user has exactly one. With several teams, a single
            // disabled one does not block login.
            if ((teams.size() == 1) && (!teams.get(0).isEnabled())) {
                throw new TeamDisabledAuthenticationException("Team disabled");
            }
        }

        // getSession creates a session even when no one is logged in.
        HttpSession session = request.getSession();
        // Must read the attribute before the write below. Otherwise a fresh login would never be
        // given a new session id.
        if (result != null && session.getAttribute(USER_KEY) == null) {
            // a new login gets a new session id, so an id known before the login is of no use
            request.changeSessionId();
        }
        // The user is stored even when null, which clears any user left from before.
        session.setAttribute(USER_KEY, result);

        return result;
    }
    
    /**
     * @param request the request to the server
     * @return the user that is currently authenticated via the request (may return null if not)
     */
    public static SecurityUser getAuthenticatedUser(HttpServletRequest request) {
        // getSession creates a session if needed. The result is null when no user is stored.
        HttpSession session = request.getSession();
        return (SecurityUser) session.getAttribute(USER_KEY);
    }
    
    /**
     * Performs a logout.
     * @param request the request that is out to the server
     * @param response storage for response cookies
     */
    public static void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        session.removeAttribute(USER_KEY);
        // The session cannot be used after invalidate. The next getSession call creates a new one.
        session.invalidate();
        
        if (CurrentUserHelper.hasCurrent()) {
            CurrentUserHelper.getCurrent().unbindThread();
        }
        
        if (response != null) {
            // Clearing the cookie needs the response. Without one, only the session and thread
            // binding are cleared.
            AbstractCookieAuthenticator authenticator =
                    WebConfig.getInstance().getCookieAuthenticator();
            authenticator.delete(request, response);
        }
    }
    
}
