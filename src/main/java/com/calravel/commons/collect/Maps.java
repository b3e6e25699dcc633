package com.calravel.commons.collect;

import com.annimon.stream.function.Function;

import java.util.HashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /**
     * A HashMap whose get creates, stores and returns the generator's value for a missing key.
     */
    public static <K, V> Map<K, V> hashMapGen(final Function<? super K, ? extends V> generator) {
        return new HashMap<K, V>() {
            @Override
            @SuppressWarnings("unchecked")
            public V get(Object key) {
                V value = super.get(key);
                if (value == null && !containsKey(key)) {
                    value = generator.apply((K) key);
                    put((K) key, value);
                }
                return value;
            }
        };
    }
}
