package com.torrotix.ds.client;

/**
 * An exception that indicates a command passed to command line was unknown
 */
public class UnknownCommandException extends Exception {
    /**
     * Declared explicitly so serialization does not fall back to a computed version id.
     */
    private static final long serialVersionUID = 1L;

    public UnknownCommandException(String msg) {
        super(msg);
    }
}
