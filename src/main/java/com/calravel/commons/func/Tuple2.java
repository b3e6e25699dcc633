/*
 * Two-element tuple that exposes its elements both as public final fields and through get1 and
 * get2 on the shared array. run and call spread the pair into a two-argument lambda.
 */
package com.calravel.commons.func;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.BiFunction;

public final class Tuple2<T1, T2> extends Tuple {

    public final T1 first;
    public final T2 second;

    Tuple2(T1 first, T2 second) {
        super(new Object[]{first, second});
        this.first = first;
        this.second = second;
    }

    public T1 get1() {
        return (T1) get(0);
    }

    public T2 get2() {
        return (T2) get(1);
    }



    public void run(BiConsumer<T1, T2> action) {
        action.accept(get1(), get2());
    }

    /**
     * Returns the function's result, so a pair can be reduced to one value without unpacking it
     * first.
     */
    public <R> R call(BiFunction<T1, T2, R> action) {
        return action.apply(get1(), get2());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
