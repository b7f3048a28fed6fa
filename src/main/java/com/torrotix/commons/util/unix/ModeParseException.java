package com.torrotix.commons.util.unix;

/**
 * Thrown when a Unix file mode cannot be read.
 */
public class ModeParseException
extends Exception {

    /**
     * A fixed id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public ModeParseException(String message) {
        super(message);
    }
}
