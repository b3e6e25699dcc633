package com.calravel.pra.memberbenefits.api;

import android.location.Location;

import com.calravel.commons.android.location.LocationProvider;

import java.io.Serializable;
import java.util.Comparator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One business of the member card service. An answer with no businesses holds one benefit whose
 * status says why ("noItems" or "failed").
 */
@Root(name = "benefit", strict = false)
public class MemberCardBenefit implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(required = false)
    public String status = "";
    @Element(required = false)
    public String merchname;
    @Element(required = false)
    public String valid;
    @Element(required = false)
    public String description;
    @Element(required = false)
    public String address;
    @Element(required = false)
    public String city;
    @Element(required = false)
    public String state;
    @Element(required = false)
    public String phone;
    @Element(required = false)
    public String website;
    @Element(required = false)
    public String latitude;
    @Element(required = false)
    public String longitude;

    /**
     * Distance in meters to the given location, or null when this benefit has no usable position.
     */
    public Float distanceTo(Location location) {
        try {
            final Location benefitLocation = new Location("location");
            benefitLocation.setLatitude(Double.parseDouble(latitude));
            benefitLocation.setLongitude(Double.parseDouble(longitude));
            return location.distanceTo(benefitLocation);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Nearest first, from the last known device location; benefits without a position go last.
     * Without a known location the order is left as it is.
     */
    public static class ComparatorByDistance implements Comparator<MemberCardBenefit> {
        private final Location location = LocationProvider.getLastKnown();

        @Override
        public int compare(MemberCardBenefit b1, MemberCardBenefit b2) {
            if (location == null) {
                return 0;
            }
            final Float d1 = b1.distanceTo(location);
            final Float d2 = b2.distanceTo(location);
            if (d1 == null || d2 == null) {
                return d1 == null ? (d2 == null ? 0 : 1) : -1;
            }
            return Float.compare(d1, d2);
        }
    }
}
