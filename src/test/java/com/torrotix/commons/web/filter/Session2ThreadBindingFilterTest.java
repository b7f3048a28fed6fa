package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torrotix.commons.web.cache.Cache;
import com.torrotix.commons.web.cache.CacheTest.Order;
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

    private void serve(final MockHttpSession session, final Order order) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            assertSame(session, CurrentSessionHelper.getCurrent().getSession());
            try {
                Cache.getInstance().put(CurrentSessionHelper.getCurrent().getSession(), order);
            }
            catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void bindsEachRequestsSessionUntilTheSessionEnds() throws Exception {
        filter.init(new MockFilterConfig());
        MockHttpSession first = new MockHttpSession(null, "first");
        MockHttpSession second = new MockHttpSession(null, "second");
        serve(first, new Order(1L));
        serve(second, new Order(2L));
        assertSame(second, CurrentSessionHelper.getCurrent().getSession());
        assertEquals(2L, Cache.getInstance().get(second, Order.class, 2L).getId());

        new SessionLifecycleListener().sessionDestroyed(new HttpSessionEvent(second));
        assertFalse(CurrentSessionHelper.hasCurrent());
        assertNull(Cache.getInstance().get(second, Order.class, 2L));
        assertEquals(1L, Cache.getInstance().get(first, Order.class, 1L).getId());
        new SessionLifecycleListener().sessionDestroyed(new HttpSessionEvent(first));
    }
}
