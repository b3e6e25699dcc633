/*
 * Models a result that is still running, succeeded with data, or failed with an error, as one
 * immutable value built through the static factories. Callers check the state with the is-methods,
 * chain side effects with the doIf methods (each returns the same instance, so calls can be strung
 * together), or transform the data with map. Accessors that make no sense in a state throw
 * ApplicationErrorException from LangUtils.error instead of returning null, so check the state
 * before calling getData or getError.
 */
package com.calravel.commons.func;

import com.annimon.stream.function.BooleanConsumer;
import com.calravel.commons.lang.LangUtils;

public abstract class Computation<T, E> {

    /**
     * The private constructor limits subclasses to the three nested classes, so exactly one of
     * isRunning, isFailed and isSuccess is true for any instance.
     */
    private Computation() {
    }

    public static <T, E> Computation<T, E> running() {
        return new Running<>();
    }

    public static <T, E> Computation<T, E> success(T data) {
        return new Success<>(data);
    }

    public static <T, E> Computation<T, E> failure(E error) {
        return new Failure<>(error);
    }

    public abstract T getData();

    public abstract E getError();

    public abstract boolean isFailed();

    public abstract boolean isRunning();

    public abstract boolean isSuccess();

    /**
     * f runs only on success; a running value yields a new Running and a failure carries its error
     * over under the new data type, so f is never called without data. An exception thrown by f
     * propagates rather than becoming a Failure.
     */
    public <R> Computation<R, E> map(Function<? super T, ? extends R> f) {
        if (isRunning()) {
            return new Running<>();
        } else if (isFailed()) {
            return Computation.failure(getError());
        } else {
            return Computation.success(f.apply(getData()));
        }
    }

    public Computation<T, E> doIfRunning(Runnable runnable) {
        if (isRunning()) {
            runnable.run();
        }
        return this;
    }

    /**
     * Unlike the Runnable overload, this always calls the consumer and passes whether the
     * computation is still running, e.g. true for Running and false once it succeeds or fails.
     */
    public Computation<T, E> doIfRunning(BooleanConsumer runnable) {
        runnable.accept(isRunning());
        return this;
    }

    public Computation<T, E> doIfSuccess(Consumer<? super T> success) {
        if (isSuccess()) {
            success.accept(getData());
        }
        return this;
    }

    public Computation<T, E> doIfFailure(Consumer<? super E> failure) {
        if (isFailed()) {
            failure.accept(getError());
        }
        return this;
    }

    /**
     * Both success and failure count as completed.
     */
    public boolean isCompleted() {
        return !isRunning();
    }

    public Computation<T, E> doIfCompleted(Runnable runnable) {
        if (isCompleted()) {
            runnable.run();
        }
        return this;
    }

    private static final class Failure<T, E> extends Computation<T, E> {

        private final E err;


        Failure(E err) {
            this.err = err;
        }

        @Override
        public T getData() {
            // A failure has no data, so reading it throws; test isSuccess first or use
            // doIfSuccess.
            throw LangUtils.error("error");
        }

        @Override
        public E getError() {
            return err;
        }

        @Override
        public String toString() {
            return "Failure(" + err + ")";
        }

        @Override
        public boolean isFailed() {
            return true;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }
    }

    private static final class Success<T, E> extends Computation<T, E> {

        private final T data;

        Success(T data) {
            this.data = data;
        }

        @Override
        public T getData() {
            return data;
        }

        @Override
        public E getError() {
            throw LangUtils.error("No error");
        }

        @Override
        public String toString() {
            return "Success(" + data + ")";
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }
    }

    private static final class Running<T, E> extends Computation<T, E> {

        Running() {
        }

        @Override
        public T getData() {
            // A running computation has neither data nor error yet, so both accessors throw.
            throw LangUtils.error("No data yet");
        }

        @Override
        public E getError() {
            throw LangUtils.error("No error");
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public String toString() {
            return "Running";
        }
    }
}
