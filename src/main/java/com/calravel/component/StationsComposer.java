/*
 * Turns a flat station list into a sectioned list grouped by state, plus a letter-to-row index for
 * fast scrolling. createStatesMap groups and sorts the stations; aggregate flattens the map into
 * each state header followed by its stations. createAlphabetIndexer computes the same row
 * positions from the map, so it must get the same map that was aggregated for its indices to
 * match.
 */
package com.calravel.component;

import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StationsComposer {

    public Map<String, Set<Station>> createStatesMap(List<Station> stations) {

        // A TreeMap keeps states in natural string order; a station with a null state would make
        // put throw, since natural ordering rejects null keys.
        Map<String, Set<Station>> result = new TreeMap<>();

        for (Station station : stations) {
            String state = station.getState();

            Set<Station> stationsBySate = result.get(state);

            if (stationsBySate == null) {
                // Stations are ordered by display name, and two stations that compare equal by
                // that comparator are kept only once.
                stationsBySate = new TreeSet<>(new Station.ByDisplayNameComparator());
                result.put(state, stationsBySate);
            }
            stationsBySate.add(station);
        }

        return result;
    }

    public Map<Character, Integer> createAlphabetIndexer(Map<String, Set<Station>> stationsByState, char[] alphabet) { 
        Map<Character, Integer> result = new TreeMap<>();

        Set<String> states = stationsByState.keySet();

        // row positions of the section headings
        Map<String, Integer> headerIndexes = new TreeMap<>(); 

        Integer currentHeaderIndex = 0;
        for (String header : states) {
            headerIndexes.put(header, currentHeaderIndex);

            // the heading row is followed by the rows of its stations
            currentHeaderIndex = currentHeaderIndex + 1 + stationsByState.get(header).size();
        }

        // a letter without a matching state keeps the index of the letter before it
        Integer index = 0; 
        for (char letter : alphabet) {
            
            String state = null;
            for (String stateItem : states) {
                // Only the first character is compared, case-sensitively, and the first state in
                // sorted order wins; an empty state name would make charAt throw. Letters before
                // any matching state map to row 0.
                if (letter == stateItem.charAt(0)) {
                    state = stateItem;
                    break;
                }
            }

            if (state != null) {
                index = headerIndexes.get(state);    
            }

            result.put(letter, index);
        }
     
        return result;
    }

    public List<Object> aggregate(Map<String, Set<Station>> stationsByState) {

        List<Object> result = new ArrayList<>();

        // Rows follow the map's key order, which the indexer's positions also assume.
        for (String state : stationsByState.keySet()) {
            result.add(state);

            for (Station station : stationsByState.get(state)) {
                result.add(station);
            }
        }

        return result;
    }
}
