package com.calravel.commons.collect;

import com.calravel.commons.func.Function2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Inserts items taken from the head of toMix into target: the first one at index initial,
     * then one after every frequency target items, until toMix or target runs out. A frequency
     * below 1 inserts only the first one.
     */
    public static <T> void mixToList(List<T> target, Deque<T> toMix, int initial, int frequency) {
        int pos = initial;
        while (!toMix.isEmpty() && pos >= 0 && pos <= target.size()) {
            target.add(pos, toMix.pollFirst());
            if (frequency < 1) {
                return;
            }
            pos += frequency + 1;
        }
    }

    /**
     * Every item at the smallest distance from sample, in input order. Items whose distance is
     * null are left out.
     */
    public static <K, T, D> List<T> findClosest(K sample, Collection<T> items,
                                                Function2<? super K, ? super T, D> distance,
                                                Comparator<? super D> cmp) {
        final List<T> closest = new ArrayList<>();
        D best = null;
        for (T item : items) {
            final D d = distance.apply(sample, item);
            if (d == null) {
                continue;
            }
            final int c = best == null ? -1 : cmp.compare(d, best);
            if (c < 0) {
                closest.clear();
                best = d;
            }
            if (c <= 0) {
                closest.add(item);
            }
        }
        return closest;
    }

    /**
     * The first item matching the earliest preference that any item matches.
     */
    public static <T, P> com.google.common.base.Optional<T> firstMatchOpt(List<T> items, List<P> preferences,
                                                                          Function2<? super T, ? super P, Boolean> matches) {
        for (P preference : preferences) {
            for (T item : items) {
                if (Boolean.TRUE.equals(matches.apply(item, preference))) {
                    return com.google.common.base.Optional.of(item);
                }
            }
        }
        return com.google.common.base.Optional.absent();
    }

    /**
     * A copy of items without the first item that matches.
     */
    public static <T> List<T> filterFirst(List<T> items, com.google.common.base.Predicate<? super T> predicate) {
        final List<T> result = new ArrayList<>(items);
        for (Iterator<T> it = result.iterator(); it.hasNext(); ) {
            if (predicate.apply(it.next())) {
                it.remove();
                break;
            }
        }
        return result;
    }

    public static <T> List<T> filterFirst(List<T> items, com.annimon.stream.function.Predicate<? super T> predicate) {
        return filterFirst(items, (com.google.common.base.Predicate<T>) predicate::test);
    }
}
