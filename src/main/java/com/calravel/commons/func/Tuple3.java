/*
 * Three-element tuple with no public fields; its elements are read only through get1 to get3,
 * which cast the array slots filled by the constructor.
 */
package com.calravel.commons.func;

public final class Tuple3<T1, T2, T3> extends Tuple {


    Tuple3(T1 first,T2 second, T3 third) {
        super(new Object[]{first, second, third});
    }

    public T1 get1() {
        return (T1) get(0);
    }

    public T2 get2() {
        return (T2) get(1);
    }

    public T3 get3() {
        return (T3) get(2);
    }
}
