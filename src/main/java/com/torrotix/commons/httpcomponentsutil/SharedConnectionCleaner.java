package com.torrotix.commons.httpcomponentsutil;

/**
 * One ConnectionCleaner thread shared by every connection manager tracked here. The thread is
 * started with the first manager, ends once all its managers are gone, and is started again
 * when a manager is tracked after that.
 */
public class SharedConnectionCleaner {

    /**
     * Guarded by the class lock that the synchronized track() holds.
     */
    private static ConnectionCleaner cleaner;

    private SharedConnectionCleaner() {
    }

    /**
     * Has the shared cleaner close the manager's expired and idle connections.
     */
    public static synchronized void track(ConnectionManagerCleaner<?> managerCleaner) {
        // cleaner.track() returns false once that thread has ended, and a fresh thread then starts
        // with this manager.
        if (cleaner == null || !cleaner.track(managerCleaner)) {
            cleaner = new ConnectionCleaner(managerCleaner);
            // Renamed after construction to set it apart from cleaner threads started directly.
            cleaner.setName("SharedConnectionCleaner");
            cleaner.start();
        }
    }
}
