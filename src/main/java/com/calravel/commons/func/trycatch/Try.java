/*
 * Turns code that may throw into a value: of runs a Callable and run runs a ThrowableRunnable,
 * each returning a success with the result or a failure holding the caught Exception. Callers
 * branch on isSuccess or isFailure, or use orNull to get the value or null.
 */
package com.calravel.commons.func.trycatch;

import java.util.concurrent.Callable;

public abstract class Try<T> {
    Try() {
    }

    public T orNull() {
        return isSuccess() ? get() : null;
    }

    /**
     * Only Exception is caught, so Errors still propagate. A callable that returns null without
     * throwing yields a success holding null, which orNull cannot tell apart from a failure.
     */
    public static <T> Try<T> of(Callable<T> callable) {
        Exception exception = null;
        T r = null;
        try {
            r = callable.call();
        } catch (Exception e) {
            exception = e;
        }

        return exception == null ? Try.success(r) : Try.failure(exception);
    }

    public static Try<Void> run(ThrowableRunnable runnable) {
        Exception exception = null;
        try {
            runnable.run();
        } catch (Exception e) {
            exception = e;
        }
        // Void has no instances, so a successful run always holds null.
        return exception == null ? Try.success(null) : Try.<Void>failure(exception);
    }

    public static <T> Try<T> success(T value) {
        return new Success<T>(value);
    }

    public static <T> Try<T> failure(Exception e) {
        return new Failure<T>(e);
    }

    public abstract T get();

    public abstract Exception getException();

    public abstract boolean isFailure();

    public abstract boolean isSuccess();

    public interface ThrowableRunnable {
        void run() throws Exception;
    }
}
