/*
 * ServletException raised when a request path leads to no usable task, such as a missing class or
 * method, a wrong return type, a non-public method or a class that can't be instantiated.
 */
package com.torrotix.commons.web.controller;

import javax.servlet.ServletException;

public class NoSuchDestinationException extends ServletException {
    private static final long serialVersionUID = -3906190267369092312L;

    public NoSuchDestinationException() {
    }

    public NoSuchDestinationException(String message) {
        super(message);
    }

    public NoSuchDestinationException(Throwable rootCause) {
        super(rootCause);
    }

    public NoSuchDestinationException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
}
