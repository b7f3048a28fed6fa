package com.torrotix.commons.httpcomponentsutil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A daemon thread that periodically cleans the connection managers it tracks. It wakes every
 * half of the shortest idle timeout among them (at least once a second), and ends when every
 * tracked manager is gone.
 */
public class ConnectionCleaner extends Thread {
    private static final Logger log = Logger.getLogger(ConnectionCleaner.class);

    private static final long MIN_INTERVAL_MILLIS = 1000L;

    private final List<ConnectionManagerCleaner<?>> cleaners = new ArrayList<ConnectionManagerCleaner<?>>();
    /**
     * Guarded by this. Once true, track() refuses, and the caller has to start a new thread.
     */
    private boolean finished = false;

    public ConnectionCleaner(ConnectionManagerCleaner<?> cleaner) {
        super("ConnectionCleaner");
        // Daemon, so an idle cleaner never keeps the JVM from exiting.
        setDaemon(true);
        cleaners.add(cleaner);
    }

    /**
     * Adds another manager to clean.
     *
     * @return false if this thread has already ended and the manager was not added
     */
    synchronized boolean track(ConnectionManagerCleaner<?> cleaner) {
        if (finished) {
            return false;
        }
        cleaners.add(cleaner);
        // Wakes the thread early; it cleans at once, and the next wait counts the new manager's
        // timeout.
        notifyAll();
        return true;
    }

    @Override
    public void run() {
        try {
            while (true) {
                List<ConnectionManagerCleaner<?>> current;
                synchronized (this) {
                    if (cleaners.isEmpty()) {
                        // Set under the same lock as the empty check, so a racing track() either
                        // adds before this point or sees finished and returns false.
                        finished = true;
                        return;
                    }
                    // wait releases the lock, so track() can add managers meanwhile. An early
                    // wakeup only means an early clean.
                    wait(interval());
                    // Cleaning runs on a copy, without the lock, so a slow clean() does not block
                    // track().
                    current = new ArrayList<ConnectionManagerCleaner<?>>(cleaners);
                }
                for (ConnectionManagerCleaner<?> cleaner : current) {
                    boolean alive;
                    try {
                        alive = cleaner.clean();
                    }
                    catch (RuntimeException e) {
                        log.warn("Failed to clean idle connections", e);
                        // A failing clean keeps the manager tracked; only a collected manager is
                        // dropped.
                        alive = true;
                    }
                    if (!alive) {
                        synchronized (this) {
                            cleaners.remove(cleaner);
                        }
                    }
                }
            }
        }
        catch (InterruptedException e) {
            log.debug("Connection cleaner interrupted, stopping");
        }
        finally {
            // Also covers interruption and errors, so track() never adds to a thread that has
            // stopped.
            synchronized (this) {
                finished = true;
            }
        }
    }

    /** Half the shortest idle timeout, but at least MIN_INTERVAL_MILLIS. Called with the lock held. */
    private long interval() {
        long shortest = Long.MAX_VALUE;
        for (ConnectionManagerCleaner<?> cleaner : cleaners) {
            shortest = Math.min(shortest, cleaner.getIdleTimeoutMillis());
        }
        // Timeouts of 30 s and 5 s give 2500 ms; a 1 s or zero timeout gives 1000 ms. Never called
        // with no cleaners.
        return Math.max(shortest / 2, MIN_INTERVAL_MILLIS);
    }
}
