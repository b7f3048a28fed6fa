package com.torrotix.persistence;

/**
 * Reading or writing the application's persistent data failed.
 */
public class PersistenceException extends Exception {
    /**
     * Kept fixed so serialized instances stay readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;
}
