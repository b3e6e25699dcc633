package com.calravel.jobs.start;

import com.calravel.pra.initialization.Initialization;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A build without a brand station (R.integer.stationId 0): the start asks the user to pick one. */
@Implements(Initialization.class)
public class NoBrandStation {

    @Implementation
    protected int getBrandStationId() {
        return 0;
    }
}
