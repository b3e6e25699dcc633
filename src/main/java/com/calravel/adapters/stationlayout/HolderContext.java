package com.calravel.adapters.stationlayout;

import com.calravel.rbm.data.Station;

/**
 * What every station layout row is built with: the station whose layouts are shown. ViewType
 * passes it to each holder's (ViewGroup, HolderContext) constructor.
 */
public class HolderContext {
    public final Station station;

    public HolderContext(Station station) {
        this.station = station;
    }
}
