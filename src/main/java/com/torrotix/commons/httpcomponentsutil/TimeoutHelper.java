package com.torrotix.commons.httpcomponentsutil;

/**
 * Resolves the socket and connection timeout for an HTTP client: a positive timeout given by
 * the caller wins; otherwise the system property {@link #DEFAULT_TIMEOUT_KEY} supplies it.
 * A result of zero or less means no timeout is set.
 */
public class TimeoutHelper {

    /** System property with the timeout, in milliseconds, used when none is given. */
    public static final String DEFAULT_TIMEOUT_KEY =
        "com.torrotix.commons.httpcomponentsutil.TimeoutHelper.defaultTimeoutMillis";

    /**
     * @param timeoutMillis the requested timeout in milliseconds; zero or less means unset
     * @return the timeout to use in milliseconds, or a value of zero or less for none
     */
    public int getTimeout(int timeoutMillis) {
        if (timeoutMillis > 0) {
            return timeoutMillis;
        }
        // A missing or non-integer property yields timeoutMillis itself, which is zero or less,
        // meaning no timeout. getTimeout(0) with the property at 5000 gives 5000.
        return Integer.getInteger(DEFAULT_TIMEOUT_KEY, timeoutMillis);
    }
}
