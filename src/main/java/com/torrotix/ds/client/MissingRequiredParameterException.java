/*
 * Signals that a required command-line option was not supplied; newException builds the message
 * from the option name and adds the environment variable name only when one exists.
 */
package com.torrotix.ds.client;

/**
 * An exception to be thrown when a required parameter is missing
 */
public class MissingRequiredParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    static MissingRequiredParameterException newException(String name, String envName) {
        String msg = "Missing required option '" + name + "'";
        if (envName != null) {
            msg += " or environment variable '" + envName + "'";
        }

        return new MissingRequiredParameterException(msg);
    }

    public MissingRequiredParameterException(String message) {
        super(message);
    }
}
