/*
 * Checks that the filter makes each request's session the thread's current session while the chain
 * runs, and that this binding stays after the request returns. Ending that session through
 * `SessionLifecycleListener` clears the binding.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.torrotix.commons.web.listener.SessionLifecycleListener;
import com.torrotix.commons.web.util.CurrentSessionHelper;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class Session2ThreadBindingFilterTest {

    private final Session2ThreadBindingFilter filter = new Session2ThreadBindingFilter();

    /**
     * The chain is a lambda that asserts inside the filter's call, checking the binding while the
     * request is being handled.
     */
    private void serve(final MockHttpSession session) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        filter.doFilter(request, new MockHttpServletResponse(),
            (req, res) -> assertSame(session, CurrentSessionHelper.getCurrent().getSession()));
    }

    @Test
    public void bindsEachRequestsSessionUntilTheSessionEnds() throws Exception {
        filter.init(new MockFilterConfig());
        MockHttpSession first = new MockHttpSession(null, "first");
        MockHttpSession second = new MockHttpSession(null, "second");
        serve(first);
        serve(second);
        // Once both requests are done, the later session is still current, so the binding lasts
        // past the request.
        assertSame(second, CurrentSessionHelper.getCurrent().getSession());

        // Ending the bound session removes it as the current one.
        new SessionLifecycleListener().sessionDestroyed(new HttpSessionEvent(second));
        assertFalse(CurrentSessionHelper.hasCurrent());
        // The first session is no longer bound. Ending it must not throw, since no assertion
        // follows.
        new SessionLifecycleListener().sessionDestroyed(new HttpSessionEvent(first));
    }
}
