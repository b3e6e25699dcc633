/*
 * Compares two ints by delegating to LangUtils.compare.
 */
package com.calravel.commons.lang;

public final class Integers {

    private Integers() {
    }

    public static int compare(int a, int b) {
        return LangUtils.compare(a, b);
    }
}
