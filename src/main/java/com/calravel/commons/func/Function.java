package com.calravel.commons.func;

/**
 * One-argument function that is also an annimon Function, so it can be handed to annimon
 * Stream/Optional/Exceptional operators.
 */
@FunctionalInterface
public interface Function<T, R> extends com.annimon.stream.function.Function<T, R> {

    @Override
    R apply(T t);

    static <T> Function<T, T> identity() {
        return t -> t;
    }
}
