/*
 * On session destruction, passes the ending session in turn to the cache's session removal, the
 * current-session unbinding and the profiler's finish call; session creation does nothing.
 */
package com.torrotix.commons.web.listener;

import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.web.cache.Cache;
import com.torrotix.commons.web.util.CurrentSessionHelper;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionLifecycleListener implements HttpSessionListener {
	
	@Override
    public void sessionCreated(HttpSessionEvent event) {
    }

	@Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
		Cache.getInstance().removeSessionCache(session);
		CurrentSessionHelper.unbindSession(session);
        Profiler.getInstance().finishProfilingCurrent(session);
	}

}
