package com.torrotix.commons.profiler;

/**
 * Thrown when profiling cannot be set up or kept for a thread or session.
 */
public class ProfilerException extends Exception {
    /**
     * A fixed version for serialization; this class adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
