/*
 * Declares a function that takes two arguments and returns one result.
 */
package com.calravel.commons.func;

/**
 * Two-argument function.
 */
@FunctionalInterface
public interface Function2<A, B, R> {
    R apply(A a, B b);
}
