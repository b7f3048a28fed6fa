/*
 * Immutable holder for where the web server listens: a URI, an all-addresses flag and an SSL
 * protocol name, all set in the constructor and read through getters.
 */
package com.torrotix.commons.web.util;

import java.net.URI;

/**
 * Description of the URI that the web server is listening on.
 */
public class ListeningInfo {
    final boolean allAddresses;
    final URI uri;
    final String sslProtocol;
    
    public ListeningInfo(boolean allAddresses, URI uri, String sslProtocol) {
        this.allAddresses = allAddresses;
        this.uri = uri;
        this.sslProtocol = sslProtocol;
    }
    
    public boolean isAllAddresses() {
        return allAddresses;
    }
    
    public URI getUri() {
        return uri;
    }
    
    public String getSslProtocol() {
        return sslProtocol;
    }
}
