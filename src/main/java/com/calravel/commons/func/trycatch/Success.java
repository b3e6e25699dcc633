/*
 * Represents a successful Try holding its value, which may be null. get returns the value and
 * getException returns null, which tells it apart from a Failure.
 */
package com.calravel.commons.func.trycatch;

final class Success<T> extends Try<T> {
    private final T mValue;

    Success(T value) {
        mValue = value;
    }

    @Override
    public T get() {
        return mValue;
    }

    @Override
    public Exception getException() {
        return null;
    }

    @Override
    public boolean isFailure() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String toString() {
        return "Success(" + mValue + ")";
    }
}
