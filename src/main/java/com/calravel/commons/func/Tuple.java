/*
 * Fixed-size tuples of mixed types backed by one Object array. The of overloads pick Tuple2 or
 * Tuple3 by argument count, subclasses hand their elements to the constructor, and read them back
 * by index with typed casts. Iteration walks the array in index order.
 */
package com.calravel.commons.func;

import com.calravel.commons.lang.ArrayIterator;

import java.util.Iterator;

public abstract class Tuple implements Iterable<Object> {
    private final Object[] mData;

    public static <T1, T2> Tuple2<T1, T2> of(T1 t1, T2 t2) {
        return new Tuple2<>(t1, t2);
    }

    public static <T1, T2, T3> Tuple3<T1, T2, T3> of(T1 t1, T2 t2, T3 t3) {
        return new Tuple3<>(t1, t2, t3);
    }

    Tuple(Object[] data) {
        mData = data;
    }

    /**
     * The backing array's length, e.g. 2 for a Tuple2 and 3 for a Tuple3.
     */
    public final int arity() {
        return mData.length;
    }

    protected final Object get(int index) {
        return mData[index];
    }

    protected final void set(int index, Object value) {
        mData[index] = value;
    }


    @Override
    public Iterator<Object> iterator() {
        return new ArrayIterator<>(mData);
    }
}
