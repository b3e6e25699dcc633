package com.calravel.commons.stream.annimon;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;

import java.util.List;

public final class Suppliers {

    private Suppliers() {
    }

    /**
     * Calls the delegate once, on the first get, and returns that value (null included) from then
     * on.
     */
    public static <T> Supplier<T> memoize(final Supplier<T> delegate) {
        return new Supplier<T>() {
            private volatile boolean mInitialized;
            private T mValue;

            @Override
            public T get() {
                if (!mInitialized) {
                    synchronized (this) {
                        if (!mInitialized) {
                            mValue = delegate.get();
                            mInitialized = true;
                        }
                    }
                }
                return mValue;
            }
        };
    }

    /**
     * Collects the delegate's stream once; every get returns a fresh stream over those elements.
     */
    public static <T> Supplier<Stream<T>> memoizeStream(final Supplier<Stream<T>> delegate) {
        final Supplier<List<T>> elements = memoize(() -> delegate.get().toList());
        return () -> Stream.of(elements.get());
    }
}
