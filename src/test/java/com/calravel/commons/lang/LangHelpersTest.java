/*
 * Tests this package's Arrays helpers, which are used here in place of java.util.Arrays, along
 * with Rational arithmetic and random strings drawn from an alphabet.
 */
package com.calravel.commons.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LangHelpersTest {

    @Test
    public void getElementFallsBackToDefaultForMissingElements() {
        // getElement falls back to the default when the slot holds null, the index is past the
        // end, or the array itself is null. A stored false is kept.
        assertEquals(false, Arrays.getElement(new Boolean[]{false, null}, 0, true));
        assertEquals(true, Arrays.getElement(new Boolean[]{false, null}, 1, true));
        assertEquals(true, Arrays.getElement(new Boolean[0], 0, true));
        assertEquals(true, Arrays.getElement((Boolean[]) null, 0, true));
    }

    @Test
    public void equalAsSetsIgnoresOrderAndDuplicates() {
        // Duplicates and order are ignored, but an extra distinct element breaks equality.
        assertTrue(Arrays.equalAsSets(new String[]{"a", "b"}, new String[]{"b", "a", "a"}));
        assertFalse(Arrays.equalAsSets(new String[]{"a"}, new String[]{"a", "b"}));
    }

    @Test
    public void containsOnlyChecksEveryElement() {
        assertTrue(Arrays.containsOnly(new int[]{0, 0}, 0));
        assertFalse(Arrays.containsOnly(new int[]{0, -1}, 0));
    }

    @Test
    public void rationalKeepsFractions() {
        // 1080/4 times 6 is 6480/4, and dividing by 1080 leaves 6/4, which is 1.5.
        assertEquals(1.5f, new Rational(1080, 4).multiply(6).divide(1080).floatValue(), 1e-6);
    }

    @Test
    public void randomsDrawFromAlphabet() {
        // Nine characters drawn from the digits alone must match exactly nine digits.
        assertTrue(Randoms.onAlphabet("0123456789", 9).next().matches("\\d{9}"));
    }
}
