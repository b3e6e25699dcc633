package com.calravel.rbm;

import com.calravel.rbm.data.Errors;

/**
 * The backend answered a request with a list of errors.
 */
public class RbmRequestErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Errors errors;

    public RbmRequestErrorException(Errors errors) {
        super(errors == null ? null : errors.toString());
        this.errors = errors;
    }

    /**
     * True when one of the error messages contains the given text.
     */
    public boolean contains(String msg) {
        return errors != null && errors.contains(msg);
    }
}
