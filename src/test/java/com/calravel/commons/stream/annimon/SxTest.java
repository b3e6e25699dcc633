/*
 * Tests the Sx operators, applied through Annimon's custom(). They cover: falling back from an
 * empty Optional to an Exceptional's value, chaining Exceptionals, taking a stream's only element,
 * pairing an Optional with a value derived from it, mapping index–value pairs, flattening
 * Exceptionals, and a memoized stream source.
 */
package com.calravel.commons.stream.annimon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.calravel.commons.func.Tuple2;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SxTest {

    @Test
    public void recoverAndFlatMapChainExceptionals() {
        // A present value is kept; the supplied Exceptional is used only when the Optional is
        // empty.
        assertEquals("cached", Optional.of("cached").custom(Sx.recover(() -> Exceptional.of(() -> "net"))).get());
        assertEquals("net", Optional.<String>empty().custom(Sx.recover(() -> Exceptional.of(() -> "net"))).get());

        assertEquals(Integer.valueOf(3), Exceptional.of(() -> "abc")
                .custom(Sx.flatMap(s -> Exceptional.of(s::length))).get());
        final IOException e = new IOException();
        // A failed Exceptional passes its own exception through, and the length mapper never runs.
        assertSame(e, Exceptional.<String>of(e).custom(Sx.flatMap(s -> Exceptional.of(s::length))).getException());
    }

    @Test
    public void singleOnlyForExactlyOneElement() {
        // Only a stream of exactly one element yields a value; two elements or none give empty.
        assertEquals("a", Stream.of("a").custom(Sx.single()).get());
        assertFalse(Stream.of("a", "b").custom(Sx.single()).isPresent());
        assertFalse(Stream.<String>empty().custom(Sx.single()).isPresent());
    }

    @Test
    public void zipFlatMapPairsBothValues() {
        final Tuple2<String, Integer> t = Optional.of("ab").custom(Sx.zipFlatMap(s -> Optional.of(s.length()))).get();
        assertEquals("ab", t.first);
        assertEquals(Integer.valueOf(2), t.second);
        // If the derived Optional is empty, the whole pair is empty.
        assertFalse(Optional.of("ab").custom(Sx.zipFlatMap(s -> Optional.<Integer>empty())).isPresent());
    }

    @Test
    public void yieldForIntPairSkipsEmptyAndKeepsIndex() {
        // indexed(3, -1) numbers the elements 3, 2 and 1. The empty Optional at index 2 is
        // dropped, which leaves 3:* and 1:#.
        assertEquals(Arrays.asList("3:*", "1:#"), Stream.of(Optional.of("*"), Optional.<String>empty(), Optional.of("#"))
                .indexed(3, -1)
                .custom(Sx.yieldForIntPair((i, s) -> i + ":" + s))
                .toList());
    }

    @Test
    public void toStreamOfNullableDropsExceptionsAndNulls() {
        // Of the three, the failed Exceptional and the one holding null both yield nothing, so one
        // element remains.
        assertEquals(1, Stream.of(Exceptional.of(() -> "x"), Exceptional.<String>of(new IOException()), Exceptional.<String>of(() -> null))
                .flatMap(Sx::toStreamOfNullable).count());
    }

    @Test
    public void memoizeStreamLoadsOnceAndGivesFreshStreams() {
        final AtomicInteger loads = new AtomicInteger();
        // The loader must run only once. Each get still gives a stream that sees all three
        // elements, so a count and then a filter both work while loads stays at 1.
        final Supplier<Stream<Integer>> s = Suppliers.memoizeStream(() -> {
            loads.incrementAndGet();
            return Stream.of(1, 2, 3);
        });
        assertEquals(3, s.get().count());
        assertEquals(Arrays.asList(2, 3), s.get().filter(i -> i > 1).toList());
        assertEquals(1, loads.get());
    }
}
