package com.calravel.commons.android.app;

/**
 * Gives an asynchronous view of an interface: calls on the returned object run in the background
 * and report to the listener.
 */
public interface AsyncWrapper<I> {
    I request(RequestListener<?> listener);
}
