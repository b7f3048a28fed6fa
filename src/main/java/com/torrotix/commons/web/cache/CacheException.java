package com.torrotix.commons.web.cache;

/**
 * Thrown when the cache refuses an operation, such as putting an entity that is already cached.
 */
public class CacheException extends Exception {
    /**
     * A fixed id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }
}
