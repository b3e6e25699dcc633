package com.calravel.component;

import android.location.Location;

import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups stations by their distance from the current location, for the Local tab: a marker row,
 * then the stations within 100 miles, nearest first; a second marker row, then those within 250
 * miles. Stations without coordinates or farther away are left out.
 */
public class LocationComposer {
    private static final double METERS_PER_MILE = 1609.344;
    private static final double NEAR_MILES = 100;
    private static final double FAR_MILES = 250;

    private Location currentLocation;
    private final List<Station> nearbyStations = new ArrayList<>();

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public List<Object> aggregate(List<Station> stations, String marker100, String marker250) {
        final List<Station> near = new ArrayList<>();
        final List<Station> far = new ArrayList<>();
        final Map<Station, Float> distances = new HashMap<>();

        if (currentLocation != null) {
            for (Station station : stations) {
                final Double latitude = station.getLatitude();
                final Double longitude = station.getLongitude();
                if (latitude == null || longitude == null) continue;

                final float[] result = new float[1];
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        latitude, longitude, result);
                final double miles = result[0] / METERS_PER_MILE;
                distances.put(station, result[0]);
                if (miles <= NEAR_MILES) {
                    near.add(station);
                } else if (miles <= FAR_MILES) {
                    far.add(station);
                }
            }
        }

        final Comparator<Station> byDistance = (a, b) -> Float.compare(distances.get(a), distances.get(b));
        Collections.sort(near, byDistance);
        Collections.sort(far, byDistance);

        nearbyStations.clear();
        nearbyStations.addAll(near);
        nearbyStations.addAll(far);

        final List<Object> result = new ArrayList<>();
        if (!near.isEmpty()) {
            result.add(marker100);
            result.addAll(near);
        }
        if (!far.isEmpty()) {
            result.add(marker250);
            result.addAll(far);
        }
        return result;
    }

    /**
     * The stations of the last aggregate, without the marker rows (the Local tab filters these).
     */
    public List<Station> getNearbyStations() {
        return new ArrayList<>(nearbyStations);
    }
}
