package com.calravel.commons.android.app;

/**
 * Receives the outcome of a background request, on the main thread.
 */
public interface RequestListener<T> {
    void onRequestSuccess(T result);

    void onRequestFailure(RequestException e);
}
