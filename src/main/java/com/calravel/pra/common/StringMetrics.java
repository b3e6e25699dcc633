package com.calravel.pra.common;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

public class StringMetrics {
    /**
     * Implementation of Jaro Winkler, see {@link JaroWinklerSimilarity}.
     *
     * - *jaro-winkler similarity* is 1 for equal string, 0 for completely disjoint strings
     */
    public static float distanceJaroWinkler(String s, String t) {
        return new JaroWinklerSimilarity().apply(s, t).floatValue();
    }

    public static float distanceJaroWinklerIgnoreCase(String s, String t) {
        // Lowercasing uses the default locale, so results can differ between locales.
        return distanceJaroWinkler(s.toLowerCase(), t.toLowerCase());
    }

    /**
     * Null is treated as an empty string, so null against a non-empty string scores 0 and two
     * nulls score 1.
     */
    public static float distanceJaroWinklerIgnoreCaseAndNull(@Nullable String s, @Nullable String t) {
        return distanceJaroWinklerIgnoreCase(Strings.nullToEmpty(s), Strings.nullToEmpty(t));
    }
}
