package com.torrotix.commons.web.proxy;

import java.io.Serializable;

/**
 * One header of a proxied response. Serializable, because the header list is stored with the
 * cached response through an ObjectOutputStream.
 */
public class ProxyResponseHeader implements Serializable {
    /**
     * Changing this id makes headers already stored with cached responses unreadable by
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ProxyResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
