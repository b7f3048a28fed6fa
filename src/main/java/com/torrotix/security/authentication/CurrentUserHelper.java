package com.torrotix.security.authentication;

import com.torrotix.security.SecurityUser;

/**
 * Binds the logged-in user to the thread serving the request, so code without the request can
 * reach the user. Binding and unbinding happen on that thread.
 */
public class CurrentUserHelper {

    /**
     * Static, so each thread has at most one bound helper; pooled threads keep the binding until
     * it is removed.
     */
    private static final ThreadLocal<CurrentUserHelper> CURRENT = new ThreadLocal<CurrentUserHelper>();

    private final SecurityUser user;

    public CurrentUserHelper(SecurityUser user) {
        // Rejecting null means a bound helper always has a user.
        if (user == null) {
            throw new NullPointerException("user is null");
        }
        this.user = user;
    }

    public SecurityUser getUser() {
        return user;
    }

    /**
     * Binds the user to the calling thread, replacing any user bound to it.
     */
    public void bindCurrentThread() {
        CURRENT.set(this);
    }

    /**
     * Releases the calling thread if this helper is the one bound to it.
     */
    public void unbindThread() {
        // Compared by identity, so one helper cannot remove a binding that another helper made
        // later.
        if (CURRENT.get() == this) {
            // remove drops the thread's entry instead of leaving a null value in it.
            CURRENT.remove();
        }
    }

    public static boolean hasCurrent() {
        return CURRENT.get() != null;
    }

    /**
     * @throws IllegalStateException if no user is bound to the calling thread; check
     *         {@link #hasCurrent()}.
     */
    public static CurrentUserHelper getCurrent() {
        CurrentUserHelper result = CURRENT.get();
        if (result == null) {
            throw new IllegalStateException("No user is bound to thread #" + Thread.currentThread().getId());
        }
        return result;
    }
}
