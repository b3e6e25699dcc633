package com.calravel.commons.func;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered sequence over a list, with grouping.
 */
public class Seq<T> {

    private final List<T> mItems;

    private Seq(List<T> items) {
        mItems = items;
    }

    public static <T> Seq<T> from(Iterable<T> items) {
        final List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return new Seq<>(list);
    }

    /**
     * Groups keep the order in which their keys are first seen, and each group keeps the order of
     * its items.
     */
    public <K> Grouped<K, T> groupBy(Function<? super T, K> keyFn) {
        final Map<K, List<T>> groups = new LinkedHashMap<>();
        for (T item : mItems) {
            final K key = keyFn.apply(item);
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(item);
        }
        return new Grouped<>(groups);
    }

    public List<T> toList() {
        return new ArrayList<>(mItems);
    }

    public Collection<T> asCollection() {
        return mItems;
    }

    public static class Grouped<K, T> {
        private final Map<K, List<T>> mGroups;

        Grouped(Map<K, List<T>> groups) {
            mGroups = groups;
        }

        /**
         * Maps each group to one value, in group order.
         */
        public <R> Seq<R> mapOnValues(Function<Seq<T>, R> fn) {
            final List<R> result = new ArrayList<>(mGroups.size());
            for (List<T> group : mGroups.values()) {
                result.add(fn.apply(new Seq<>(group)));
            }
            return new Seq<>(result);
        }
    }
}
