/*
 * Indexes a list of stations as a two-level tree, where a station with a non-empty channel order
 * is a parent and that order lists its child station ids. The constructor copies the input and
 * then builds the top-level list, an id-to-station map and an id-to-children map derived from the
 * id map. None of these is changed afterwards. Lookups by id go through the maps, while
 * getStationsOrdered and searchParent walk the top-level list.
 */
package com.calravel.model.entity;

import android.util.SparseArray;

import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StationGroup {
    private final List<Station> mStations;
    private final List<Station> mFirstLevelStations;
    private final SparseArray<Station> mIdStationMap;
    private final SparseArray<List<Station>> mIdStationChildMap;

    public StationGroup(List<Station> stations) {
        mStations = new ArrayList<>(stations);
        mFirstLevelStations = findFirstLevelStations(stations);
        mIdStationMap = buildIdStationMap(stations);
        // Must run after the id map is built, because child ids are resolved through that map.
        mIdStationChildMap = buildIdStationChildMap(mIdStationMap);
    }

    public List<Station> getStations() {
        return Collections.unmodifiableList(mStations);
    }

    public int getTotalCount() {
        return mStations.size();
    }

    public Station get(int index) {
        return mStations.get(index);
    }

    public Station getById(int stationId) {
        return mIdStationMap.get(stationId);
    }

    public List<Station> getFirstLevelStations() {
        return Collections.unmodifiableList(mFirstLevelStations);
    }

    public List<Station> getChildStationsFor(Station station) {
        // A station whose id is not in this group gets an empty list rather than null.
        return mIdStationChildMap.get(station.getId(), Collections.emptyList());
    }

    /**
     * When the id is unknown, getById yields null, and indexOf(null) gives -1 as long as the list
     * holds no null element.
     */
    public int getIndexById(int stationId) {
        return mStations.indexOf(getById(stationId));
    }

    public List<Station> getStationsOrdered() {
        // The LinkedHashSet keeps the first position of a station listed under two parents, and
        // drops the repeat. For example, parents A with order [B] and C with order [B] give A, B,
        // C. A station that is neither first-level nor a listed child does not appear.
        Set<Station> result = new LinkedHashSet<>(mStations.size());
        for (Station station : mFirstLevelStations) {
            result.add(station);
            result.addAll(getChildStationsFor(station));
        }
        return new ArrayList<>(result);
    }

    private static List<Station> findFirstLevelStations(Collection<Station> stations) {
        int total = stations.size();
        ArrayList<Station> first = new ArrayList<>(total);
        ArrayList<Station> primary = new ArrayList<>(total);
        for (Station s: stations) {
            if (s.getStationChannelOrder().isEmpty()) {
                primary.add(s);
            } else {
                first.add(s);
            }
        }
        // If any station has a channel order, only those stations are first level. For example,
        // stations 1 and 2 with no order and station 3 with order [1, 2] give [3]. If no station
        // has an order, every station is first level, in input order.
        return !first.isEmpty() ? first : primary;
    }

    private static SparseArray<Station> buildIdStationMap(Collection<Station> stations) {
        SparseArray<Station> result = new SparseArray<>(stations.size());
        for (Station station : stations) {
            // With duplicate ids, the later station overwrites the earlier one.
            result.put(station.getId(), station);
        }
        return result;
    }

    private static SparseArray<List<Station>> buildIdStationChildMap(SparseArray<Station> idMap) {
        int size = idMap.size();
        SparseArray<List<Station>> result = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            Station station = idMap.valueAt(i);
            result.put(station.getId(), findChildren(idMap, station));
        }
        return result;
    }

    private static List<Station> findChildren(SparseArray<Station> idMap, Station station) {
        List<Integer> order = station.getStationChannelOrder();
        // The order list must not be null, since isEmpty is called on it directly.
        if (order.isEmpty()) return Collections.emptyList();
        ArrayList<Station> children = new ArrayList<>(order.size());
        for (int id : order) {
            Station child = idMap.get(id);
            // Ids with no station in this group are skipped, and the rest keep the channel-order
            // sequence.
            if (child != null) children.add(child);
        }
        return children;
    }

    /**
     * Matches by id, so the result is the first top-level station that either has this id or lists
     * it in its channel order. Returns null when there is no such station.
     */
    public Station searchParent(Station station) {
        int investId = station.getId();
        for (Station parent : mFirstLevelStations) {
            boolean root = parent.getId() == investId;
            boolean child = parent.getStationChannelOrder().contains(investId);
            if (root || child) return parent;
        }
        return null;
    }
}
