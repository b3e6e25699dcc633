/*
 * Shows underwriting for one station layout row in an UnderwritingWebView, which is the row's own
 * root view. update stores the layout and draws it once. After the holder is attached to the
 * window, a periodic job redraws the same layout as a refresh, but only when the station gives a
 * positive refresh delay.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.ViewGroup;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.model.StationLayouts;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;
import com.calravel.view.UnderwritingWebView;

public class UnderwritingHolder extends Holder {
    private static final String TAG = UnderwritingHolder.class.getName();
    /**
     * Passed in both Runnable positions of schedulePeriodically. Each periodic run redraws with
     * isRefresh true, unlike the first draw in update.
     */
    private final Runnable mViewUpdater = () -> setUnderwriting(true);

    final Station mStation;
    final UnderwritingWebView mAdView;
    StationLayout stationLayout;

    public UnderwritingHolder(ViewGroup parent, HolderContext context) {
        super(R.layout.item_live_underwriting, parent);
        mAdView = (UnderwritingWebView) itemView;
        mStation = context.station;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    public void update(ListItem<StationLayout> item) {
        stationLayout = item.value;
        setUnderwriting(false);
    }

    @Override
    protected void onAttachedToWindow() {
        setupScheduler();
    }

    private void setupScheduler() {
        long delay = mStation.getRefreshUnderwritingDelayMillis();
        // A delay of zero or less turns periodic refresh off. The same delay is also the initial
        // wait, so with 30000 ms the first redraw comes 30 s after attach and then every 30 s.
        if (delay > 0) {
            Scheduler.getDefault().schedulePeriodically(itemView.getContext(), mViewUpdater, mViewUpdater, delay, delay);
        }
    }

        private void setUnderwriting(boolean isRefresh) {
            Underwriting underwriting = App.ctx().model().getUnderwriting(mStation, stationLayout);
            mAdView.setUnderwriting(underwriting, StationLayouts.getNameForAnalytic(stationLayout), isRefresh);
    }
}
