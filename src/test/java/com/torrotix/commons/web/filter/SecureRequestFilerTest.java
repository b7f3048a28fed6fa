/*
 * Checks that the filter sends anonymous users to https and logged-in users to http on the ports
 * from its init parameters, keeping the request URI and query string. It also checks what
 * overrides that: public and secure area patterns, ignored servlet paths, and fallback ports when
 * a port parameter cannot be used. Area patterns are matched against the task method a request
 * resolves to, not against the raw path. Every test shares the `WebConfig` singleton, so `setUp`
 * resets its area lists before each one.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.authentication.HttpAuthenticator;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.Team;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SecureRequestFilerTest {

    /** The session attribute HttpAuthenticator keeps the logged-in user under. */
    private static final String USER_KEY = HttpAuthenticator.class.getName() + ".User";

    /**
     * Counts as logged in only once `redirect` stores it in the session; it is enabled and belongs
     * to no team.
     */
    private static final SecurityUser USER = new SecurityUser() {
        public boolean isEnabled() {
            return true;
        }

        public List<Team> getTeams() {
            return Collections.emptyList();
        }
    };

    private SecureRequestFiler filter;

    @Before
    public void setUp() {
        // `WebConfig` is one instance shared by all tests in the run, so settings left by earlier
        // tests are visible here.
        WebConfig config = WebConfig.getInstance();
        // The getter throws while no prefix is set, so the prefix is only filled in when missing
        // and an existing value is left alone.
        try {
            config.getTaskPackagePrefix();
        }
        catch (RuntimeException notConfigured) {
            // ControllerServlet reads the prefix when it loads
            config.setTaskPackagePrefix("com.torrotix.commons.web.");
        }
        // Clears any patterns left by a previous test, so each test starts with no public or
        // secure areas.
        config.setPublicAreaPatterns(Collections.<String>emptyList());
        config.setSecureAreaPatterns(Collections.<String>emptyList());
        filter = new SecureRequestFiler();
        MockFilterConfig init = new MockFilterConfig();
        init.addInitParameter("ignored-servlet-paths", " /health ; /static");
        init.addInitParameter("http-port", "8081");
        init.addInitParameter("https-port", "8444");
        filter.init(init);
    }

    /** Null when the request passes down the chain, else where it was redirected. */
    private String redirect(SecureRequestFiler filter, String scheme, String uri, String servletPath, boolean loggedIn)
    throws Exception {
        // Every request uses host `shop.example` and query `q=1`, so the expected URLs can be
        // written out in full.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setScheme(scheme);
        request.setServerName("shop.example");
        request.setServletPath(servletPath);
        // Only task URIs get path info, e.g. `/app/tasks/Orders/list` gives `/Orders/list`, while
        // `/app/img/logo.png` gets none, as a static file would.
        request.setPathInfo(uri.startsWith("/app/tasks/") ? uri.substring("/app/tasks".length()) : null);
        request.setQueryString("q=1");
        if (loggedIn) {
            request.getSession().setAttribute(USER_KEY, USER);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // `MockFilterChain` records the request only when the filter passes it on, so a non-null
        // request means no redirect happened.
        return chain.getRequest() != null ? null : response.getRedirectedUrl();
    }

    @Test
    public void sendsAnonymousUsersToHttpsAndLoggedInUsersToHttp() throws Exception {
        String page = "/app/tasks/Orders/list";
        // An anonymous user on http is moved to https on port 8444, with the path and `?q=1` kept.
        assertEquals("https://shop.example:8444/app/tasks/Orders/list?q=1", redirect(filter, "http", page, "/tasks", false));
        assertNull(redirect(filter, "https", page, "/tasks", false));
        // A logged-in user on https is moved back to http on port 8081.
        assertEquals("http://shop.example:8081/app/tasks/Orders/list?q=1", redirect(filter, "https", page, "/tasks", true));
        assertNull(redirect(filter, "http", page, "/tasks", true));
    }

    @Test
    public void areasMatchTheTaskMethodCalled() throws Exception {
        // With the prefix set in `setUp`, `filter/OrderTasks` names the `OrderTasks` class below,
        // so this pattern covers its `list` method.
        WebConfig.getInstance().setPublicAreaPatterns(Arrays.asList("/tasks/filter/OrderTasks/l.*"));
        assertNull(redirect(filter, "http", "/app/tasks/filter/OrderTasks/list", "/tasks", false));
        // `edit` does not match `l.*`, so the anonymous user is sent to https. `lost` would match
        // `l.*` as text, so its redirect shows the pattern never sees the raw path.
        assertEquals("https://shop.example:8444/app/tasks/filter/OrderTasks/edit?q=1",
            redirect(filter, "http", "/app/tasks/filter/OrderTasks/edit", "/tasks", false));
        // no such task method: matched as "/"
        assertEquals("https://shop.example:8444/app/tasks/filter/OrderTasks/lost?q=1",
            redirect(filter, "http", "/app/tasks/filter/OrderTasks/lost", "/tasks", false));
    }

    @Test
    public void publicAndSecureAreasIgnoredPathsAndStaticFiles() throws Exception {
        String page = "/app/tasks/Orders/list";
        // With the whole task tree public, anonymous users may stay on http.
        WebConfig.getInstance().setPublicAreaPatterns(Arrays.asList("/"));
        assertNull(redirect(filter, "http", page, "/tasks", false));
        // A public area also pulls an anonymous user on https down to http.
        assertEquals("http://shop.example:8081/app/tasks/Orders/list?q=1", redirect(filter, "https", page, "/tasks", false));
        // static files are in no area, so anonymous users still go to https
        assertEquals("https://shop.example:8444/app/img/logo.png?q=1", redirect(filter, "http", "/app/img/logo.png", "", false));
        // Unlike `logo.png`, this file is passed through on plain http, although no ignored path
        // covers it.
        assertNull(redirect(filter, "http", "/app/favicon.ico", "", false));

        // Both area lists now match `/`. A logged-in user on https then stays there, so the secure
        // area outranks the usual move to http.
        WebConfig.getInstance().setSecureAreaPatterns(Arrays.asList("/"));
        assertNull(redirect(filter, "https", page, "/tasks", true));

        WebConfig.getInstance().setPublicAreaPatterns(Collections.<String>emptyList());
        WebConfig.getInstance().setSecureAreaPatterns(Collections.<String>emptyList());
        // `/health` is ignored and passes, but `/healthz` is redirected, so ignored paths must
        // match the servlet path exactly, not as a prefix.
        assertNull(redirect(filter, "http", "/app/health", "/health", false));
        assertEquals("https://shop.example:8444/app/healthz?q=1", redirect(filter, "http", "/app/healthz", "/healthz", false));

        // A second filter, set up with an unparseable http port and no https port.
        SecureRequestFiler defaults = new SecureRequestFiler();
        MockFilterConfig init = new MockFilterConfig();
        init.addInitParameter("http-port", "eighty");
        defaults.init(init);
        // Neither port came from the parameters, so 8443 for https and 8080 for http are used
        // instead.
        assertEquals("https://shop.example:8443/app/x?q=1", redirect(defaults, "http", "/app/x", "", false));
        assertEquals("http://shop.example:8080/app/x?q=1", redirect(defaults, "https", "/app/x", "", true));
    }
}

/** Tasks the controller servlet would dispatch as /tasks/filter/OrderTasks/... */
class OrderTasks {
    /**
     * Both methods only need to exist with this signature for area matching; their return value is
     * never used.
     */
    public DynamicResponse list(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    public DynamicResponse edit(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }
}
