package com.torrotix.commons.web.util;

import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.profiler.ProfilerException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Binds an HTTP session to the thread serving a request, so code without the request can reach
 * the session. While bound, a profiler activity named after the session and thread runs on that
 * thread; every activity started under the binding nests inside it, and stopping it also drops
 * any that were left open.
 * <p>
 * A binding ends when it is unbound, when its thread is bound again, or when its session is
 * destroyed ({@link #unbindSession(HttpSession)}, called from another thread). In the last case
 * the activity can only be stopped on its own thread, which happens the next time that thread
 * asks {@link #hasCurrent()}.
 */
public class CurrentSessionHelper {

    private static final ThreadLocal<CurrentSessionHelper> CURRENT = new ThreadLocal<CurrentSessionHelper>();

    /**
     * Every bound helper, so a destroyed session's bindings can be released from the thread that
     * destroys it. Also the lock for the helpers' mutable fields.
     */
    private static final Set<CurrentSessionHelper> BOUND = new HashSet<CurrentSessionHelper>();

    private final HttpSession session;

    /** The thread this helper is bound to, or null. */
    private Thread thread;

    /** The profiler activity started on activityThread and not yet stopped, or null. */
    private String activityName;
    /**
     * Kept apart from thread: after unbindSession clears thread from another thread, this still
     * records where the activity must be stopped.
     */
    private Thread activityThread;

    public CurrentSessionHelper(HttpSession session) {
        if (session == null) {
            throw new NullPointerException("session is null");
        }
        this.session = session;
    }

    public HttpSession getSession() {
        return session;
    }

    /**
     * Binds the session to the calling thread, releasing whatever binding the thread had, and
     * starts the profiler activity for it.
     *
     * @throws IllegalStateException if this helper is bound to another thread.
     */
    public void bindCurrentThread() throws ProfilerException {
        Thread current = Thread.currentThread();
        CurrentSessionHelper previous = CURRENT.get();
        if (previous != null) {
            // Releasing first also lets this helper be bound again on the same thread; otherwise
            // the check below would find its own fields set.
            previous.unbindThread();
        }
        synchronized (BOUND) {
            // activityThread alone set means the session was released elsewhere and the activity
            // still awaits its own thread; binding is refused until then.
            if (thread != null || activityThread != null) {
                throw new IllegalStateException("Helper for session " + session.getId()
                        + " is already bound to thread #" + (thread != null ? thread : activityThread).getId());
            }
        }

        // If this throws, the thread is left unbound, since any previous binding was already
        // released.
        String name = Profiler.getInstance()
                .startActivity("Session " + session.getId() + " bound to thread #" + current.getId());

        synchronized (BOUND) {
            thread = current;
            activityName = name;
            activityThread = current;
            // equals is not overridden, so the set holds helpers by identity.
            BOUND.add(this);
        }
        CURRENT.set(this);
    }

    /**
     * Releases the binding. Its profiler activity is stopped when this is called on the bound
     * thread, as the callers do.
     */
    public void unbindThread() {
        synchronized (BOUND) {
            thread = null;
            BOUND.remove(this);
        }
        releaseOnCurrentThread();
    }

    /**
     * True if a session is bound to the calling thread.
     */
    public static boolean hasCurrent() {
        CurrentSessionHelper helper = CURRENT.get();
        if (helper == null) {
            return false;
        }
        synchronized (BOUND) {
            // thread is compared under the lock because unbindSession clears it from other
            // threads.
            if (helper.thread == Thread.currentThread()) {
                return true;
            }
        }
        // released from another thread, e.g. because the session was destroyed
        helper.releaseOnCurrentThread();
        return false;
    }

    /**
     * The helper bound to the calling thread.
     *
     * @throws IllegalStateException if no session is bound to it; check {@link #hasCurrent()}.
     */
    public static CurrentSessionHelper getCurrent() {
        if (!hasCurrent()) {
            throw new IllegalStateException("No session is bound to thread #" + Thread.currentThread().getId());
        }
        return CURRENT.get();
    }

    /**
     * Releases every binding of the given session, on whatever thread.
     */
    public static void unbindSession(HttpSession session) {
        String id = session.getId();
        synchronized (BOUND) {
            Iterator<CurrentSessionHelper> it = BOUND.iterator();
            while (it.hasNext()) {
                CurrentSessionHelper helper = it.next();
                // Matched by id as well, for a different HttpSession object standing for the same
                // session.
                if (helper.session == session || helper.session.getId().equals(id)) {
                    // Only the shared fields are cleared; CURRENT and the activity belong to the
                    // bound thread and are released there.
                    helper.thread = null;
                    it.remove();
                }
            }
        }
    }

    /**
     * Clears the calling thread's reference to this helper and stops the activity if it was
     * started on this thread.
     */
    private void releaseOnCurrentThread() {
        Thread current = Thread.currentThread();
        // Only this helper's entry is removed, so a newer binding on the thread survives.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        String name = null;
        synchronized (BOUND) {
            if (activityThread == current) {
                name = activityName;
                activityName = null;
                activityThread = null;
            }
        }
        if (name != null) {
            Profiler.getInstance().stopActivity(name);
        }
    }
}
