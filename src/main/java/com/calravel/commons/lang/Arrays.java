package com.calravel.commons.lang;

import java.util.HashSet;

public final class Arrays {

    private Arrays() {
    }

    /**
     * The element at index, or defaultValue when the array is null or too short (e.g. empty
     * varargs) or the element is null.
     */
    public static <T> T getElement(T[] arr, int index, T defaultValue) {
        if (arr == null || index < 0 || index >= arr.length || arr[index] == null) {
            return defaultValue;
        }
        return arr[index];
    }

    /**
     * True when both arrays hold the same distinct strings, in any order.
     */
    public static boolean equalAsSets(String[] a, String[] b) {
        return new HashSet<>(java.util.Arrays.asList(a)).equals(new HashSet<>(java.util.Arrays.asList(b)));
    }

    /**
     * True when every element equals value; an empty array counts as true.
     */
    public static boolean containsOnly(int[] arr, int value) {
        for (int i : arr) {
            if (i != value) {
                return false;
            }
        }
        return true;
    }
}
