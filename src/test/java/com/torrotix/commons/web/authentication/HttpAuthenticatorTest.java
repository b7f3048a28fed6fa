/*
 * Tests the HTTP login flow against a fake authenticator that accepts password "pw:" plus the
 * login. The flow covers form login with remember-me, a later login by cookie, logout, refusal of
 * disabled users and teams, and encoding and tampering of cookie values. Setup installs the
 * authenticator, cookie authenticator and cookie key on shared singletons before each test.
 * Teardown unbinds any thread-bound user, since `CurrentUserHelper` keeps it per thread and tests
 * run on the same thread.
 */
package com.torrotix.commons.web.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.WebConstants;
import com.torrotix.security.SecurityManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.Team;
import com.torrotix.security.authentication.AbstractAuthenticator;
import com.torrotix.security.authentication.AuthenticationException;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.authentication.TeamDisabledAuthenticationException;
import com.torrotix.security.authentication.UserDisabledAuthenticationException;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class HttpAuthenticatorTest {

    /** The cookie name for MockServletContext, whose name is "MockServletContext". */
    private static final String COOKIE = "MockServletContext" + WebConstants.LOGIN_COOKIE_SUFFIX;

    /**
     * A user with a fixed enabled state and team list.
     */
    static class User implements SecurityUser {
        final boolean enabled;
        final List<Team> teams;

        User(boolean enabled, Team... teams) {
            this.enabled = enabled;
            // `List.of` gives an unmodifiable list.
            this.teams = List.of(teams);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public List<Team> getTeams() {
            return teams;
        }
    }

    /**
     * `Team` has a single abstract method, so lambdas stand in for teams. ANN is enabled with one
     * disabled and one enabled team, so an enabled team alongside a disabled one still lets her
     * in. BOB is disabled with no teams. CAT's only team is disabled.
     */
    static final User ANN = new User(true, () -> false, () -> true);
    static final User BOB = new User(false);
    static final User CAT = new User(true, () -> false);
    static final Map<String, User> USERS = Map.of("ann", ANN, "bob", BOB, "cat", CAT);

    @Before
    public void handInSecurity() {
        SecurityManager.getInstance().setAuthenticator(new AbstractAuthenticator() {
            @Override
            public SecurityUser authenticate(HttpServletRequest request, String login, String password) {
                // A wrong password gives null; a right password for an unknown login also gives
                // null, from the map lookup.
                return ("pw:" + login).equals(password) ? USERS.get(login) : null;
            }
        });
        // Set before every test so no test depends on another's run order or leftover singleton
        // state.
        WebConfig.getInstance().setCookieAuthenticator(new InsecureCookieAuthenticator());
        WebConfig.getInstance().setRawLoginCookieKey("0123456789abcdef");
    }

    @After
    public void unbind() {
        // `getCurrent` throws when nothing is bound, as after refused logins, so the check comes
        // first.
        if (CurrentUserHelper.hasCurrent()) {
            CurrentUserHelper.getCurrent().unbindThread();
        }
    }

    /**
     * A login form POST carrying the login and password parameters.
     */
    private static MockHttpServletRequest form(String login, String password) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/tasks/login");
        request.addParameter(WebConstants.LOGIN_NAME, login);
        request.addParameter(WebConstants.PASSWORD, password);
        return request;
    }

    @Test
    public void formLoginRemembersUserForCookieLoginUntilLogout() throws Exception {
        MockHttpServletRequest request = form("ann", "pw:ann");
        request.addParameter(WebConstants.REMEMBER_ME, "true");
        // A secure request is expected to yield a cookie marked Secure, checked below.
        request.setSecure(true);
        // Captured so the test can check that login moves the request to a new session id.
        String idBeforeLogin = request.getSession().getId();
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertSame(ANN, HttpAuthenticator.authenticate(request, response, true, true));
        assertNotEquals(idBeforeLogin, request.getSession().getId());
        assertSame(ANN, HttpAuthenticator.getAuthenticatedUser(request));
        assertSame(ANN, CurrentUserHelper.getCurrent().getUser());
        Cookie remembered = response.getCookie(COOKIE);
        assertEquals("/", remembered.getPath());
        assertTrue(remembered.isHttpOnly());
        assertTrue(remembered.getSecure());

        MockHttpServletRequest later = new MockHttpServletRequest("GET", "/app/tasks/home");
        later.setCookies(remembered);
        // The later request carries only the remembered cookie, no form parameters, yet
        // authenticates as ANN.
        assertSame(ANN, HttpAuthenticator.authenticate(later, new MockHttpServletResponse(), true, false));
        assertSame(ANN, HttpAuthenticator.getAuthenticatedUser(later));

        MockHttpSession session = (MockHttpSession) later.getSession();
        MockHttpServletResponse out = new MockHttpServletResponse();
        HttpAuthenticator.logout(later, out);
        // Logout must invalidate the session, release the thread's user, and expire the cookie
        // with max age 0.
        assertTrue(session.isInvalid());
        assertFalse(CurrentUserHelper.hasCurrent());
        assertEquals(0, out.getCookie(COOKIE).getMaxAge());
        assertNull(HttpAuthenticator.getAuthenticatedUser(later));

        MockHttpServletResponse refused = new MockHttpServletResponse();
        // A wrong password returns null rather than throwing, and sets no cookie.
        assertNull(HttpAuthenticator.authenticate(form("ann", "wrong"), refused, true, true));
        assertNull(refused.getCookie(COOKIE));
    }

    @Test
    public void disabledUserAndUserOfDisabledTeamAreRefused() {
        MockHttpServletRequest bob = form("bob", "pw:bob");
        // A disabled user throws, and no user is left recorded on the request.
        assertThrows(UserDisabledAuthenticationException.class,
            () -> HttpAuthenticator.authenticate(bob, new MockHttpServletResponse(), false, true));
        assertNull(HttpAuthenticator.getAuthenticatedUser(bob));

        // CAT is enabled, but her only team is disabled.
        assertThrows(TeamDisabledAuthenticationException.class,
            () -> HttpAuthenticator.authenticate(form("cat", "pw:cat"), new MockHttpServletResponse(), false, true));
    }

    @Test
    public void cookieValuesRoundTripAndTamperedSecureCookieIsDropped() throws Exception {
        InsecureCookieAuthenticator insecure = new InsecureCookieAuthenticator();
        // The round trip keeps a colon and a non-ASCII character in the password intact.
        assertArrayEquals(new String[] { "ann", "p:w ä" },
            insecure.getLoginAndPassword(insecure.createCookieValue("ann", "p:w ä")));

        SecureCookieAuthenticator secure = new SecureCookieAuthenticator();
        String value = secure.createCookieValue("ann", "pw:ann");
        // The secure value does not show the login in plain text.
        assertFalse(value.contains("ann"));
        assertArrayEquals(new String[] { "ann", "pw:ann" }, secure.getLoginAndPassword(value));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie(COOKIE, value));
        assertSame(ANN, secure.authenticate(request, new MockHttpServletResponse()));

        // Replaces the sixth character with 'A', or with 'B' when it already is 'A', so the value
        // always changes.
        String tampered = value.substring(0, 5) + (value.charAt(5) == 'A' ? 'B' : 'A') + value.substring(6);
        assertNotEquals(value, tampered);
        request.setCookies(new Cookie(COOKIE, tampered));
        MockHttpServletResponse dropped = new MockHttpServletResponse();
        assertThrows(AuthenticationException.class, () -> secure.authenticate(request, dropped));
        // A tampered cookie both throws and is cleared with max age 0.
        assertEquals(0, dropped.getCookie(COOKIE).getMaxAge());

        // An undecodable value returns null instead of throwing, but the cookie is still cleared.
        request.setCookies(new Cookie(COOKIE, "not*base64"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(secure.authenticate(request, response));
        assertEquals(0, response.getCookie(COOKIE).getMaxAge());
    }
}
