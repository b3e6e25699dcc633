/*
 * Finds the longest common prefix of a string array by comparing characters position by position,
 * and offers a null-tolerant case-insensitive equality.
 */
package com.calravel.commons.lang;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public class Strings {
    /**
     * An empty array gives true. Every string must be longer than position, or charAt throws
     * StringIndexOutOfBoundsException.
     */
    public static boolean areCharsAtPosEqual(String[] strings, int position) {
        return strings.length == 0 || areCharsAtPosEqualTo(strings, position, strings[0].charAt(position));
    }

    private static boolean areCharsAtPosEqualTo(String[] strings, int position, char charToEq) {
        return Stream.of(strings).allMatch(s -> s.charAt(position) == charToEq);
    }

    /**
     * Takes the shortest string so every index stays in range, then extends the prefix while all
     * strings agree. For {"flower", "flow", "flight"} the shortest is "flow", indexes 0 and 1
     * match, index 2 differs, so the result is "fl". An empty array gives an empty Optional.
     */
    public static Optional<String> prefix(String[] strings) {
        return Stream.of(strings)
                .min((o1, o2) -> Integers.compare(o1.length(), o2.length()))
                .map(shortest -> {
                    StringBuilder sb = new StringBuilder("");
                    final int len = shortest.length();
                    for (int i = 0; i < len && areCharsAtPosEqual(strings, i); i++) {
                        sb.append(shortest.charAt(i));
                    }
                    return sb.toString();
                });
    }

    /**
     * Null equals only null; otherwise case is ignored.
     */
    public static boolean equalsIgnoreCase(String expected, String actual) {
        return expected == null ? actual == null : expected.equalsIgnoreCase(actual);
    }
}
