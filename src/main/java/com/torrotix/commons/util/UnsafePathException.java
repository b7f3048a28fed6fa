package com.torrotix.commons.util;

/**
 * Thrown when a path given from outside would leave the directory it is meant to stay in.
 */
public class UnsafePathException
extends Exception {

    /**
     * A fixed id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public UnsafePathException(String message) {
        super(message);
    }
}
