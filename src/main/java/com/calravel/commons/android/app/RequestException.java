package com.calravel.commons.android.app;

/**
 * Wraps whatever a background request threw.
 */
public class RequestException extends Exception {
    public RequestException(Throwable cause) {
        super(cause);
    }
}
