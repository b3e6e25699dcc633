package com.calravel.pra.common.retrofit;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Immutable map whose entries all share one key, one entry per value.
 *
 * Note: does not support mutating methods like put/remove.
 */
public class ParamSet<T> extends AbstractMap<String, T> {
    /**
     * Entries are held in a set, so duplicate values collapse into one entry.
     */
    private final Set<Entry<String, T>> mEntrySet;

    /**
     * Values must not contain equal items that need to stay separate, because the set keeps only
     * one of them.
     */
    public ParamSet(final String key, final Iterable<T> values) {
        mEntrySet = Stream.of(values)
                .map(value -> new SimpleImmutableEntry<>(key, value))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Entry<String, T>> entrySet() {
        return mEntrySet;
    }

    /**
     * The key is never read, because the map has no entries.
     */
    public static <T> ParamSet<T> empty() {
        return new ParamSet<>("", Collections.emptyList());
    }
}
