/*
 * Makes endless random string sources, where each next call builds a new string of fixed length
 * from characters chosen uniformly from the alphabet.
 */
package com.calravel.commons.lang;

import java.util.Random;

public final class Randoms {

    private Randoms() {
    }

    /**
     * Strings of the given length made of characters drawn at random from alphabet.
     */
    public static RndSeq<String> onAlphabet(final String alphabet, final int length) {
        return new RndSeq<String>() {
            // One Random is created per sequence and shared by all its next calls.
            private final Random mRandom = new Random();

            @Override
            public String next() {
                final StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    // An empty alphabet makes nextInt(0) throw once length is above zero.
                    sb.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
                }
                return sb.toString();
            }
        };
    }

    public interface RndSeq<T> {
        T next();
    }
}
