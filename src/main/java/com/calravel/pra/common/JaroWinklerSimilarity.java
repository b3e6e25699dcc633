package com.calravel.pra.common;

import java.util.Arrays;

class JaroWinklerSimilarity {
    /**
     * Calculate the Jaro Winkler Similarity of two Strings.
     *
     * @param first the first CharSequence to compare
     * @param second the second CharSequence to compare
     * @return result distance
     */
    public Double apply(final CharSequence first,
                        final CharSequence second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException("CharSequences must not be null");
        }

        // Equal sequences short-circuit to 1.0, which also covers two empty inputs.
        if (first.length() == second.length() && first.equals(second)) {
            return 1.0;
        }

        final int[] mtp = matches(first, second);
        final double m = mtp[0];
        if (m == 0) {
            return 0D;
        }
        // The Jaro score averages three ratios: matches/length of each input and (matches -
        // transpositions/2)/matches; for example m=4 and t=2 gives a third term of 0.75.
        final double j = ((m / first.length() + m / second.length() + (m - mtp[1] / 2.0) / m)) / 3;
        // The prefix boost applies only when the Jaro score is at least 0.7, and with a prefix of
        // at most 4 it raises the score by at most 0.4*(1-j).
        final double jw = j < 0.7 ? j : j + 0.1 * mtp[2] * (1 - j);
        return jw;
    }

    /**
     * Computes the match statistics used by the Jaro-Winkler score.
     *
     * @param first a character sequence.
     * @param second another character sequence.
     * @return an int array containing the number of matches, the number of mismatched
     *         matching characters and the common prefix length (at most 4).
     */
    protected static int[] matches(final CharSequence first, final CharSequence second) {
        final CharSequence max, min;
        if (first.length() > second.length()) {
            max = first;
            min = second;
        } else {
            max = second;
            min = first;
        }
        // The match window is half the longer length minus one, never negative; for lengths 8 and
        // 6 it is 3.
        final int range = Math.max(max.length() / 2 - 1, 0);
        final int[] matchIndexes = new int[min.length()];
        Arrays.fill(matchIndexes, -1);
        final boolean[] matchFlags = new boolean[max.length()];
        int matches = 0;
        for (int mi = 0; mi < min.length(); mi++) {
            final char c1 = min.charAt(mi);
            for (int xi = Math.max(mi - range, 0),
                 xn = Math.min(mi + range + 1, max.length()); xi < xn; xi++) {
                // Each character of the longer sequence may be matched only once, and the first
                // free match in the window wins.
                if (!matchFlags[xi] && c1 == max.charAt(xi)) {
                    matchIndexes[mi] = xi;
                    matchFlags[xi] = true;
                    matches++;
                    break;
                }
            }
        }
        final char[] ms1 = new char[matches];
        final char[] ms2 = new char[matches];
        for (int i = 0, si = 0; i < min.length(); i++) {
            if (matchIndexes[i] != -1) {
                ms1[si] = min.charAt(i);
                si++;
            }
        }
        for (int i = 0, si = 0; i < max.length(); i++) {
            if (matchFlags[i]) {
                ms2[si] = max.charAt(i);
                si++;
            }
        }
        // Each mismatched position counts once here, and the caller halves the total.
        int transpositions = 0;
        for (int mi = 0; mi < ms1.length; mi++) {
            if (ms1[mi] != ms2[mi]) {
                transpositions++;
            }
        }
        int prefix = 0;
        // The prefix is compared on the original order of the inputs and is capped by the shorter
        // length, so indexing stays in bounds.
        for (int mi = 0; mi < Math.min(4, min.length()); mi++) {
            if (first.charAt(mi) == second.charAt(mi)) {
                prefix++;
            } else {
                break;
            }
        }
        return new int[] { matches, transpositions, prefix };
    }

}
