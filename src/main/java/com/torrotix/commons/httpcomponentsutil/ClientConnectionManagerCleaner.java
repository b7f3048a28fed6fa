/*
 * Adapts ConnectionManagerCleaner to the HttpClient ClientConnectionManager, whose base class
 * holds the manager weakly and calls closeConnections only while it is still reachable.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

/**
 * Cleans the connections of a {@link ClientConnectionManager}.
 */
@Deprecated
public class ClientConnectionManagerCleaner extends ConnectionManagerCleaner<ClientConnectionManager> {

    public ClientConnectionManagerCleaner(ClientConnectionManager manager, long idleTimeout, TimeUnit unit) {
        super(manager, idleTimeout, unit);
    }

    @Override
    protected void closeConnections(ClientConnectionManager manager, long idleTimeout, TimeUnit unit) {
        manager.closeExpiredConnections();
        // Connections idle longer than the timeout, in the given unit, are closed after the
        // expired ones.
        manager.closeIdleConnections(idleTimeout, unit);
    }
}
