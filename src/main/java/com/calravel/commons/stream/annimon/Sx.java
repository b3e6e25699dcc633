package com.calravel.commons.stream.annimon;

import com.annimon.stream.Exceptional;
import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Supplier;
import com.calravel.commons.func.Function;
import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;

import java.util.Iterator;

/**
 * Operators for the custom(...) hook of annimon Stream, Optional and Exceptional.
 */
public final class Sx {

    private Sx() {
    }

    /**
     * The value as a one-element stream; empty for an exception or a null value.
     */
    public static <T> Stream<T> toStreamOfNullable(Exceptional<T> exceptional) {
        return exceptional.getException() != null ? Stream.<T>empty() : Stream.ofNullable(exceptional.get());
    }

    /**
     * Pairs the value with the result of f, when both are present.
     */
    public static <T, R> Function<Optional<T>, Optional<Tuple2<T, R>>> zipFlatMap(
            final com.annimon.stream.function.Function<? super T, Optional<R>> f) {
        return optional -> optional.flatMap(t -> f.apply(t).map(r -> Tuple.of(t, r)));
    }

    /**
     * A present value as a successful Exceptional; otherwise the supplier's Exceptional.
     */
    public static <T> Function<Optional<T>, Exceptional<T>> recover(final Supplier<Exceptional<T>> supplier) {
        return optional -> {
            if (optional.isPresent()) {
                final T value = optional.get();
                return Exceptional.of(() -> value);
            }
            return supplier.get();
        };
    }

    /**
     * Applies f to a value; an exception is carried over unchanged.
     */
    public static <T, R> Function<Exceptional<T>, Exceptional<R>> flatMap(
            final com.annimon.stream.function.Function<? super T, Exceptional<R>> f) {
        return exceptional -> {
            final Throwable e = exceptional.getException();
            return e != null ? Exceptional.<R>of(e) : f.apply(exceptional.get());
        };
    }

    /**
     * The element when the stream has exactly one, else empty.
     */
    public static <T> Function<Stream<T>, Optional<T>> single() {
        return stream -> {
            final Iterator<? extends T> it = stream.iterator();
            if (!it.hasNext()) {
                return Optional.empty();
            }
            final T first = it.next();
            return it.hasNext() ? Optional.<T>empty() : Optional.ofNullable(first);
        };
    }

    /**
     * Skips pairs whose Optional is empty and applies f to (index, value) of the others.
     */
    public static <T, R> Function<Stream<IntPair<Optional<T>>>, Stream<R>> yieldForIntPair(
            final IndexedFunction<? super T, ? extends R> f) {
        return stream -> stream
                .filter(pair -> pair.getSecond().isPresent())
                .map(pair -> (R) f.apply(pair.getFirst(), pair.getSecond().get()));
    }
}
