/*
 * Exercises the list helpers of CollectionUtils and the map factory of Maps. Each test builds
 * small literal inputs and compares the helper's result with an expected value worked out by hand.
 */
package com.calravel.commons.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionUtilsTest {

    @Test
    public void mixToListInsertsAtInitialThenEveryFrequency() {
        // The target is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and cannot take inserts. With initial 2 and frequency 3, A goes in after s0 and s1,
        // and B goes in after three more originals (s2, s3, s4). Only s5 is left after that, so C
        // and D are never inserted.
        final List<String> target = new ArrayList<>(Arrays.asList("s0", "s1", "s2", "s3", "s4", "s5"));
        CollectionUtils.mixToList(target, new LinkedList<>(Arrays.asList("A", "B", "C", "D")), 2, 3);
        assertEquals(Arrays.asList("s0", "s1", "A", "s2", "s3", "s4", "B", "s5"), target);
    }

    @Test
    public void findClosestReturnsAllTiesAndSkipsNullDistances() {
        // The distances to 10 are 3 for 7, 3 for 13, 10 for 20, none for 99 and 2 for 12. The null
        // distance is skipped, so only 12 is returned. In the second call, 7 and 13 tie at 3 and
        // both come back in input order.
        final List<Integer> closest = CollectionUtils.findClosest(10, Arrays.asList(7, 13, 20, 99, 12),
                (Integer s, Integer i) -> i == 99 ? null : Math.abs(s - i), Ordering.natural());
        assertEquals(Arrays.asList(12), closest);
        assertEquals(Arrays.asList(7, 13), CollectionUtils.findClosest(10, Arrays.asList(7, 13, 20),
                (Integer s, Integer i) -> Math.abs(s - i), Ordering.natural()));
    }

    @Test
    public void firstMatchOptHonoursPreferenceOrder() {
        // The preference order decides the match, not the item order. mp4-high wins even though it
        // is last among the items. A preference that matches nothing gives an empty Optional.
        final List<String> items = Arrays.asList("mp4-low", "hls", "mp4-high");
        assertEquals("mp4-high", CollectionUtils.firstMatchOpt(items, Arrays.asList("mp4-high", "hls"),
                (String i, String p) -> i.equals(p)).get());
        assertFalse(CollectionUtils.firstMatchOpt(items, Arrays.asList("dash"),
                (String i, String p) -> i.equals(p)).isPresent());
    }

    @Test
    public void filterFirstDropsOnlyTheFirstMatch() {
        final com.google.common.base.Predicate<String> isX = "x"::equals;
        // Only the "x" at index 1 is removed; the later "x" stays.
        assertEquals(Arrays.asList("a", "b", "x"), CollectionUtils.filterFirst(Arrays.asList("a", "x", "b", "x"), isX));
    }

    @Test
    public void hashMapGenCreatesAndKeepsValues() {
        // A get on a missing key creates the list and stores it. The second get then adds to the
        // same list, and the map holds just one entry.
        final Map<String, List<String>> map = Maps.hashMapGen(k -> new ArrayList<>());
        map.get("a").add("1");
        map.get("a").add("2");
        assertEquals(Arrays.asList("1", "2"), map.get("a"));
        assertEquals(1, map.size());
    }
}
