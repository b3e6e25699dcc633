/*
 * Checked exception for network failures that adds no fields; each constructor only forwards its
 * message and cause to Exception, so callers can wrap a lower-level error.
 */
package com.calravel.exception;

public class NetworkException extends Exception {

    private static final long serialVersionUID = 2624588402352685452L;

    public NetworkException() {
        super();
    }

    public NetworkException(String details) {
        super(details);
    }

    public NetworkException(String details, Throwable throwable) {
        super(details, throwable);
    }

    public NetworkException(Throwable throwable) {
        super(throwable);
    }

}
