/*
 * Tests RememberLastUrlFiler, which records the last page visited in a session so
 * RequestUtil.getPreviousRequestedUrl can return it without the context path. Every request in a
 * test shares one session. setUp ensures the shared WebConfig has the login, logout and recovery
 * task paths before the filter is initialised, since the filter skips such pages. The last test
 * covers RequestUtil.notModified, which compares a client's copy with a last-modified time at
 * whole-second precision.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.util.RequestUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class RememberLastUrlFilerTest {

    private final RememberLastUrlFiler filter = new RememberLastUrlFiler();
    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() {
        WebConfig config = WebConfig.getInstance();
        // The getter throws while the value is unset, so these are set only once per JVM, and
        // values already set elsewhere are kept.
        try {
            config.getLoginFormTaskMethod();
        }
        catch (RuntimeException notConfigured) {
            // the application sets these once, at start-up
            config.setLoginFormTaskMethod("/tasks/Login/form");
            config.setLoginTaskMethod("/tasks/Login/login");
            config.setLogoutTaskMethod("/tasks/Login/logout");
            config.setPasswordRecoveryTaskMethod("/tasks/Login/recover");
        }
        filter.init(new MockFilterConfig());
    }

    private MockHttpServletRequest visit(String contextPath, String uri, String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setContextPath(contextPath);
        request.setQueryString(query);
        request.setSession(session);
        // The filter must pass every visit on, whether or not it records it.
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
        return request;
    }

    @Test
    public void remembersTheLastPageVisited() throws Exception {
        MockHttpServletRequest request = visit("/app", "/app/tasks/Orders/list", "page=2");
        // Stored without the context path but with the query string.
        assertEquals("/tasks/Orders/list?page=2", RequestUtil.getPreviousRequestedUrl(request));
    }

    @Test
    public void skipsAjaxStaticAndLoginRequests() throws Exception {
        visit("/app", "/app/tasks/Orders/list", null);
        // A task whose class name has Ajax in it, a static resource, and the login-form and logout
        // tasks are all skipped, so the first URL stays remembered.
        visit("/app", "/app/tasks/OrdersAjax/rows", "x=1");
        visit("/app", "/app/css/site.css", null);
        visit("/app", "/app" + WebConfig.getInstance().getLoginFormTaskMethod(), null);
        MockHttpServletRequest last = visit("/app", "/app" + WebConfig.getInstance().getLogoutTaskMethod(), null);
        assertEquals("/tasks/Orders/list", RequestUtil.getPreviousRequestedUrl(last));
        // With an empty context path the whole URI is stored.
        assertEquals("/tasks/Cart/view", RequestUtil.getPreviousRequestedUrl(visit("", "/tasks/Cart/view", null)));
    }

    @Test
    public void notModifiedWhenTheClientCopyIsAsNewAtWholeSeconds() {
        // Takes the client's date and the resource's last-modified millis: a 2000 ms copy against
        // 1000 ms is not modified.
        assertTrue(RequestUtil.notModified(new Date(2000), 1000L));
        // the Last-Modified a client received and sends back has lost the milliseconds
        assertTrue(RequestUtil.notModified(new Date(1000), 1999L));
        // 999 ms truncates to second 0, older than second 1, so the resource counts as modified.
        assertFalse(RequestUtil.notModified(new Date(999), 1000L));
        // A missing value on either side counts as modified.
        assertFalse(RequestUtil.notModified(null, 1000L));
        assertFalse(RequestUtil.notModified(new Date(2000), null));
    }
}
