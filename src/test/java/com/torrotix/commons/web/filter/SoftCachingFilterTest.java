/*
 * Checks that the filter gives static files a public `Cache-Control` and a `Last-Modified` taken
 * from the file's modification time. That date is recorded the first time a file is seen and kept
 * after that. A path with no file gets a date but nothing is recorded, and an application with no
 * real file paths still gets the header.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class SoftCachingFilterTest {

    /**
     * Every request runs under context path `/second`, so the filter must remove the context path
     * to find the file. The assertion checks that the request always goes on down the chain.
     */
    private static MockHttpServletResponse get(SoftCachingFilter filter, String uri) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/second" + uri);
        request.setContextPath("/second");
        filter.doFilter(request, response, chain);
        assertNotNull(chain.getRequest());
        return response;
    }

    @Test
    public void marksFilesOfAnApplicationNotAtRootWithTheirFirstSeenModificationDate() throws Exception {
        File docs = Files.createTempDirectory("soft-caching").toFile();
        File css = new File(docs, "site.css");
        Files.write(css.toPath(), "body {}".getBytes("UTF-8"));
        // 1000000000000 ms after the epoch is Sun, 09 Sep 2001 01:46:40 GMT, the date expected
        // below.
        assertTrue(css.setLastModified(1000000000000L));
        SoftCachingFilter filter = new SoftCachingFilter();
        // A `file:` base path makes the mock context map real paths into the temp directory.
        filter.init(new MockFilterConfig(new MockServletContext("file:" + docs.getAbsolutePath())));

        MockHttpServletResponse response = get(filter, "/site.css");
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", response.getHeader("Last-Modified"));
        assertEquals("public", response.getHeader("Cache-Control"));
        // After the file's time moves on, the header keeps the first date seen, so that date is
        // not read again.
        css.setLastModified(2000000000000L);
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", get(filter, "/site.css").getHeader("Last-Modified"));

        // a path with no file is dated at the request and not kept, so a file made later counts
        assertNotNull(get(filter, "/later.js").getHeader("Last-Modified"));
        File later = new File(docs, "later.js");
        // This file is created after its path was first requested, so its date is read now rather
        // than taken from the earlier request.
        Files.write(later.toPath(), new byte[0]);
        assertTrue(later.setLastModified(1000000000000L));
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", get(filter, "/later.js").getHeader("Last-Modified"));

        // an application run from an unexpanded archive has no real paths
        SoftCachingFilter archived = new SoftCachingFilter();
        // A `classpath:` base gives no real file paths, yet the response still gets a date.
        archived.init(new MockFilterConfig(new MockServletContext("classpath:archive")));
        assertNotNull(get(archived, "/site.css").getHeader("Last-Modified"));
    }
}
