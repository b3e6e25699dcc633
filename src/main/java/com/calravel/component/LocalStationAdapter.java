package com.calravel.component;

import android.content.Context;

import java.util.List;

/**
 * Station list of the picker's Local tab: distance-marker rows ("within 100 miles", "within 250
 * miles") followed by the stations in that range, nearest first (see LocationComposer).
 */
public class LocalStationAdapter extends BaseStationAdapter {

    public LocalStationAdapter(Context context, List<Object> items) {
        super(context, items);
    }
}
