/*
 * Try.of holds either the supplier's value or the exception it threw. Try.run gives a success or a
 * failure for an action that returns nothing.
 */
package com.calravel.commons.func.trycatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class TryTest {

    @Test
    public void ofCapturesValueOrException() {
        final Try<Integer> ok = Try.of(() -> 42);
        assertTrue(ok.isSuccess());
        assertEquals(Integer.valueOf(42), ok.get());

        final IOException e = new IOException("x");
        final Try<Integer> failed = Try.of(() -> {
            throw e;
        });
        assertTrue(failed.isFailure());
        // The very same exception instance must come back, not a wrapper. On failure, orNull
        // yields null.
        assertSame(e, failed.getException());
        assertNull(failed.orNull());
    }

    @Test
    public void runGivesVoidSuccess() {
        assertTrue(Try.run(() -> { }).isSuccess());
        assertTrue(Try.run(() -> {
            throw new IllegalStateException();
        }).isFailure());
    }
}
