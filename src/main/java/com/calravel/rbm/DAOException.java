package com.calravel.rbm;

/**
 * A backend reply could not be read.
 */
public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException(String details) {
        super(details);
    }

    public DAOException(Throwable throwable) {
        super(throwable);
    }
}
