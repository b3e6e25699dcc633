/*
 * Represents a failed Try that holds the exception it caught. isFailure is true and getException
 * returns that exception, while get throws an unchecked error carrying it as the cause.
 */
package com.calravel.commons.func.trycatch;

import com.calravel.commons.lang.LangUtils;

final class Failure<T> extends Try<T> {
    private final Exception mException;

    Failure(Exception e) {
        mException = e;
    }

    /**
     * A failure has no value; check isSuccess first.
     */
    @Override
    public T get() {
        throw LangUtils.error("No value: failure", mException);
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public boolean isFailure() {
        return true;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String toString() {
        return "Failure(" + mException + ")";
    }
}
