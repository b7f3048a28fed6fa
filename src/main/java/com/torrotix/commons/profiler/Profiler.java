package com.torrotix.commons.profiler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Times named activities per thread. Activities nest: each thread keeps a stack of the
 * activities it has started and not stopped. Stopping one logs its duration at debug level;
 * activities started inside it and never stopped (for example because an exception skipped
 * their stop) are dropped and logged as unfinished. A thread holds at most {@link #MAX_DEPTH}
 * activities: past that, the oldest is dropped and logged as unfinished, so those that failed
 * requests left open on a pooled thread do not pile up.
 */
public class Profiler {
    private static final Logger log = Logger.getLogger(Profiler.class);

    private static final Profiler INSTANCE = new Profiler();

    private static final int MAX_DEPTH = 100;

    /**
     * Each thread has its own stack, so no locking is needed.
     */
    private final ThreadLocal<Deque<Activity>> activities = new ThreadLocal<Deque<Activity>>();

    public static Profiler getInstance() {
        return INSTANCE;
    }

    private Profiler() {
    }

    /**
     * Starts timing an activity on the current thread.
     *
     * @return the name to hand to {@link #stopActivity(String)}
     */
    public String startActivity(String name) {
        Deque<Activity> stack = activities.get();
        if (stack == null) {
            stack = new ArrayDeque<Activity>();
            activities.set(stack);
        }
        else if (stack.size() >= MAX_DEPTH) {
            // push adds at the head, so removeLast drops the oldest. The 101st open activity drops
            // the first.
            logUnfinished(stack.removeLast(), System.nanoTime(), null);
        }
        stack.push(new Activity(name, System.nanoTime()));
        // The name comes back unchanged for the matching stopActivity call.
        return name;
    }

    /**
     * Stops the most recently started activity of the current thread with this name and logs
     * its duration. A name that was never started on this thread is logged and ignored.
     */
    public void stopActivity(String name) {
        Deque<Activity> stack = activities.get();
        // Checked before popping so an unknown name leaves the stack intact.
        if (stack == null || !contains(stack, name)) {
            log.warn("Activity '" + name + "' was not started on thread " + Thread.currentThread().getName());
            return;
        }
        long now = System.nanoTime();
        Activity activity = stack.pop();
        // Activities above the match started later and were never stopped, so they are logged and
        // dropped. A null name matches only null.
        while (!same(activity.name, name)) {
            logUnfinished(activity, now, null);
            activity = stack.pop();
        }
        if (log.isDebugEnabled()) {
            // Two spaces for each activity still open below this one.
            log.debug(indent(stack.size()) + activity.name + ": " + millis(now - activity.start) + " ms");
        }
        if (stack.isEmpty()) {
            // Removed when empty so pooled threads do not keep empty stacks.
            activities.remove();
        }
    }

    /**
     * Ends the profiling of the current thread for the given session: activities still open
     * on this thread are logged. They are kept, since the thread may be serving the request that
     * ends the session, and that request stops its own activities.
     */
    public void finishProfilingCurrent(HttpSession session) {
        Deque<Activity> stack = activities.get();
        if (stack == null) {
            return;
        }
        long now = System.nanoTime();
        String sessionId = session == null ? null : session.getId();
        // Iterates from the head, newest activity first. Nothing is popped.
        for (Activity activity : stack) {
            logUnfinished(activity, now, sessionId);
        }
    }

    private static boolean contains(Deque<Activity> stack, String name) {
        for (Iterator<Activity> it = stack.iterator(); it.hasNext();) {
            if (same(it.next().name, name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void logUnfinished(Activity activity, long now, String sessionId) {
        if (log.isDebugEnabled()) {
            log.debug("Activity '" + activity.name + "'"
                + (sessionId == null ? " never stopped" : " open when session " + sessionId + " ended")
                + ", open for " + millis(now - activity.start) + " ms");
        }
    }

    private static long millis(long nanos) {
        // Truncates, so 1,999,999 ns logs as 1 ms.
        return nanos / 1000000L;
    }

    private static String indent(int depth) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            result.append("  ");
        }
        return result.toString();
    }

    private static final class Activity {
        final String name;
        final long start;

        Activity(String name, long start) {
            this.name = name;
            this.start = start;
        }
    }
}
