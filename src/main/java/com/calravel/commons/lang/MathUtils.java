/*
 * Integer helpers for clamping, percentages and signs.
 */
package com.calravel.commons.lang;

public class MathUtils {

    /**
     * Clamps into [min, max]: opt(15, 0, 10) is 10 and opt(-3, 0, 10) is 0; when min exceeds max,
     * min wins.
     */
    public static int opt(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static long opt(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Computed in double, then truncated: 1 of 3 gives 33 and 2 of 3 gives 66.
     */
    public static int percentage(long progress, long max) {
        return (int)(progress / (double) max * 100);
    }

    public static int optNonNegative(int value) {
        return value < 0 ? 0 : value;
    }

    public static int signum(int i) {
        return i < 0 ? -1 : i > 0 ? 1 : 0;
    }
}
