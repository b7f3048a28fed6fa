package com.torrotix.commons.httpcomponentsutil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Closes the expired connections of one connection manager, and those idle longer than the
 * idle timeout. The manager is held weakly, so tracking it does not keep an unused client
 * alive; once it is collected, {@link #clean()} returns false and the cleaner can be dropped.
 *
 * @param <T> the type of connection manager
 */
public abstract class ConnectionManagerCleaner<T> {

    private final WeakReference<T> manager;
    private final long idleTimeout;
    private final TimeUnit unit;

    protected ConnectionManagerCleaner(T manager, long idleTimeout, TimeUnit unit) {
        if (manager == null || unit == null) {
            throw new IllegalArgumentException("manager and unit are required");
        }
        // Only this weak reference holds the manager, so the cleaner does not keep it from being
        // collected.
        this.manager = new WeakReference<T>(manager);
        this.idleTimeout = idleTimeout;
        this.unit = unit;
    }

    /**
     * @return the idle timeout in milliseconds
     */
    public long getIdleTimeoutMillis() {
        // 30 SECONDS gives 30000.
        return unit.toMillis(idleTimeout);
    }

    /**
     * Closes the manager's expired and idle connections.
     *
     * @return false if the manager is gone and this cleaner has nothing more to do
     */
    public boolean clean() {
        // Read once into a strong local so the manager cannot be collected between the null check
        // and the close.
        T current = manager.get();
        if (current == null) {
            return false;
        }
        closeConnections(current, idleTimeout, unit);
        return true;
    }

    /**
     * Closes the expired connections of the manager, and those idle longer than the timeout.
     */
    protected abstract void closeConnections(T manager, long idleTimeout, TimeUnit unit);
}
