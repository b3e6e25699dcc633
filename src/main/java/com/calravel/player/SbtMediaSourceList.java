/*
 * Wraps its own copy of a media source list and gives read-only access, so later changes to the
 * list passed to of() do not affect it.
 */
package com.calravel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SbtMediaSourceList {
    private final List<SbtMediaSource> items;

    private SbtMediaSourceList(List<SbtMediaSource> items) {
        this.items = new ArrayList<>(items);
    }

    public static SbtMediaSourceList of(List<SbtMediaSource> items) {
        return new SbtMediaSourceList(items);
    }

    public static SbtMediaSourceList empty() {
        return new SbtMediaSourceList(Collections.emptyList());
    }

    public List<SbtMediaSource> getItems() {
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
     */
    public SbtMediaSource get(int index) {
        return items.get(index);
    }
}
