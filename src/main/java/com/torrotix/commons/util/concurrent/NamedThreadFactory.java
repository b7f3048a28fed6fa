package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory that names its threads "name-1", "name-2", ... and makes them
 * daemon threads when its ThreadMode says so.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        /** Threads that do not keep the JVM alive. */
        DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    /**
     * Numbers start at 1 and are unique per factory, even when threads are created concurrently.
     */
    private final AtomicInteger count = new AtomicInteger();

    /**
     * @param name the prefix of every thread's name
     * @param mode whether the threads are daemon threads
     */
    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Any mode other than DAEMON, including null, gives non-daemon threads.
        thread.setDaemon(mode == ThreadMode.DAEMON);
        return thread;
    }
}
