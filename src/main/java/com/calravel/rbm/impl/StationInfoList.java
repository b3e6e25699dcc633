package com.calravel.rbm.impl;

import com.calravel.rbm.data.Station;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "stations" xml root of the station group (/v2/station_group.xml): one "station" per entry.
 */
@Root(name = "stations", strict = false)
public class StationInfoList extends ListResponse<Station> {
    @ElementList(entry = "station", inline = true, required = false)
    private List<Station> items;

    @Override
    public List<Station> list() {
        return items;
    }
}
