/*
 * Tests CsrfFilter, which passes a request only when its path is whitelisted or its Referer has
 * the request's own origin or an allowed one. Otherwise it answers 403 and forwards to the
 * configured error page. filter() builds an instance from the errorPage and whitelist init
 * parameters. post() builds a POST under /app on port 8080 with a query string and given headers,
 * and passes() reports whether the chain was reached.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.web.filter.csrf.CsrfFilter;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CsrfFilterTest {

    static {
        // CsrfFilter reads its allowed origins once, when the class loads.
        System.setProperty(CsrfFilter.ALLOWED_ORIGIN_PROP, "https://trusted.example:8443, no-scheme");
    }

    /**
     * Lines starting with # are comments and blank lines are skipped. Each rule is + or -, a
     * space, and a regex matched against the URI including the context path, and leading spaces
     * are allowed. The - rule refuses x.ashx under /app/public despite the + rule.
     */
    private static final String WHITELIST = "# public pages\n + ^/app/public/.*$\n\n- ^.*\\.ashx$\n";

    private static CsrfFilter filter(String errorPage, String whitelist) throws ServletException {
        MockFilterConfig config = new MockFilterConfig();
        // Null leaves the parameter out entirely, which differs from a blank value.
        if (errorPage != null) {
            config.addInitParameter("errorPage", errorPage);
        }
        if (whitelist != null) {
            config.addInitParameter("whitelist", whitelist);
        }
        CsrfFilter filter = new CsrfFilter();
        filter.init(config);
        return filter;
    }

    /** A POST to http://localhost:8080 + uri with the given header name/value pairs. */
    private static MockHttpServletRequest post(String uri, String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.setContextPath("/app");
        request.setServerPort(8080);
        // The query string shows up in the requestedUri attribute on refusal.
        request.setQueryString("a=1");
        // Headers are read as name/value pairs.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    private static boolean passes(CsrfFilter filter, MockHttpServletRequest request) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        // The mock chain records a request only when doFilter passes it on.
        return chain.getRequest() != null;
    }

    @Test
    public void forbidsCrossSiteRequestsOutsideTheWhitelist() throws Exception {
        // Spaces around the error page are trimmed, as the forwarded URL below shows.
        CsrfFilter filter = filter(" /WEB-INF/csrf.jsp ", WHITELIST);
        assertTrue(passes(filter, post("/app/public/page")));
        // The origin comparison ignores case in scheme and host.
        assertTrue(passes(filter, post("/app/edit", "Referer", "HTTP://LocalHost:8080/app/list")));

        MockHttpServletRequest request = post("/app/edit", "Referer", "http://evil.example/app");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        assertNull(chain.getRequest());
        assertEquals(403, response.getStatus());
        assertEquals("/WEB-INF/csrf.jsp", response.getForwardedUrl());
        // On refusal the filter also sets baseUri (scheme, host, port, context path) and
        // requestedUri (the full URL with query) for the error page.
        assertEquals("http://localhost:8080/app", request.getAttribute("baseUri"));
        assertEquals("http://localhost:8080/app/edit?a=1", request.getAttribute("requestedUri"));
    }

    @Test
    public void acceptsOnlyTheSameOriginOrAnAllowedOne() throws Exception {
        CsrfFilter filter = filter("/csrf.jsp", WHITELIST);
        // A request without a Referer is refused unless its path is whitelisted.
        assertFalse("no referer", passes(filter, post("/app/edit")));
        assertFalse("excluded from the whitelist", passes(filter, post("/app/public/x.ashx")));
        assertFalse("other port", passes(filter, post("/app/edit", "Referer", "http://localhost:9090/app")));
        assertFalse("other scheme", passes(filter, post("/app/edit", "Referer", "https://localhost:8080/app")));
        // A Referer that does not parse is refused rather than raising an error.
        assertFalse("unparsable", passes(filter, post("/app/edit", "Referer", "::nonsense")));
        assertTrue("allowed origin", passes(filter, post("/app/edit", "Referer", "https://trusted.example:8443/x")));
        // An allowed origin must match in port too: without an explicit port, https's default does
        // not equal 8443.
        assertFalse("allowed host, other port", passes(filter, post("/app/edit", "Referer", "https://trusted.example/x")));

        // The mock's default server port is 80 and its scheme http, so a Referer with an explicit
        // :80 matches.
        MockHttpServletRequest onDefaultPort = new MockHttpServletRequest("POST", "/app/edit");
        onDefaultPort.addHeader("Referer", "http://localhost:80/app");
        assertTrue("80 is http's port", passes(filter, onDefaultPort));
    }

    @Test
    public void comparesWithTheForwardedOriginBehindAProxy() throws Exception {
        CsrfFilter filter = filter("/csrf.jsp", WHITELIST);
        // Behind a proxy, the X-Forwarded headers take the place of the request's own host, scheme
        // and port in the comparison.
        assertTrue(passes(filter, post("/app/edit", "Referer", "https://shop.example/app",
            "X-Forwarded-Host", "shop.example", "X-Forwarded-Proto", "https", "X-Forwarded-Port", "443")));
        // no proto: the referer's scheme; no (or a bad) port: the referer's, not the request's 8080
        assertTrue(passes(filter, post("/app/edit", "Referer", "http://shop.example:9000/app",
            "X-Forwarded-Host", "shop.example")));
        assertTrue(passes(filter, post("/app/edit", "Referer", "http://shop.example:9000/app",
            "X-Forwarded-Host", "shop.example", "X-Forwarded-Port", "n/a")));
        assertTrue(passes(filter, post("/app/edit", "Referer", "https://shop.example/app",
            "X-Forwarded-Host", "shop.example", "X-Forwarded-Proto", "https")));
        // A differing forwarded host is refused even though the Referer matches the other
        // forwarded values.
        assertFalse(passes(filter, post("/app/edit", "Referer", "https://shop.example/app",
            "X-Forwarded-Host", "other.example", "X-Forwarded-Proto", "https", "X-Forwarded-Port", "443")));
    }

    @Test
    public void refusesToStartWithoutAnErrorPageOrAValidWhitelist() {
        // Each pair must make init throw ServletException: a missing or blank error page, no
        // whitelist, a rule without the space after its sign, a regex that does not compile under
        // either sign, and a sign with no pattern.
        String[][] configs = {
            {null, WHITELIST}, {"  ", WHITELIST}, {"/csrf.jsp", null},
            {"/csrf.jsp", "+^/no-space$"}, {"/csrf.jsp", "+ [unclosed"}, {"/csrf.jsp", "- (unclosed"}, {"/csrf.jsp", "+"},
        };
        for (String[] config : configs) {
            try {
                filter(config[0], config[1]);
                fail("started with errorPage " + config[0] + ", whitelist " + config[1]);
            }
            catch (ServletException expected) {
                // refused
            }
        }
    }
}
