/*
 * Async loader of the RSS segments for one station layout, built on AsyncExtra. performRequest
 * asks the Model for the station's segments in this layout. On failure it logs the cause and then
 * sends a null result through the success path. scrollDx and position are public mutable fields
 * kept alongside the loaded list.
 */
package com.calravel.adapters.stationlayout;

import com.calravel.adapters.stationlayout.holders.RssHolder;
import com.calravel.async.AsyncExtra;
import com.calravel.commons.android.app.RequestException;
import com.calravel.model.Model;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.LogUtils;

import java.util.List;

public class RssGridState extends AsyncExtra<List<Segment.ShortInfo>, RssHolder> {

    private final Station mStation;
    private static final String TAG = RssGridState.class.getSimpleName();
    public final StationLayout stationLayout;

    public int scrollDx;
    public int position;

    public RssGridState(Station station, StationLayout layout) {
        mStation = station;
        this.stationLayout = layout;
    }

    @Override
    protected List<Segment.ShortInfo> performRequest(Model model) {
        return model.loadSegments(mStation, stationLayout);
    }

    @Override
    public void onRequestFailure(RequestException cause) {
        super.onRequestFailure(cause);
        LogUtils.e(TAG,
                "Error while loading rss feed", cause.getCause());
        // A failed load still ends in onRequestSuccess, with null, so code that reads the result
        // must handle a null list.
        onRequestSuccess(null);
    }
}
