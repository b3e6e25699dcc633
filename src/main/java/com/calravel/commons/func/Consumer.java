/*
 * Extends both the annimon stream Consumer and the RxJava Consumer, so one lambda can be passed to
 * either library.
 */
package com.calravel.commons.func;

@FunctionalInterface
public interface Consumer<T>  extends com.annimon.stream.function.Consumer<T>, io.reactivex.functions.Consumer<T>{
}
