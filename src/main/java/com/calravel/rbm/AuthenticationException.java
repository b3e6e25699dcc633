package com.calravel.rbm;

/**
 * The backend refused the credentials, or there are none.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String details) {
        super(details);
    }
}
