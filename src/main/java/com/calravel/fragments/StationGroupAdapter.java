package com.calravel.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calravel.model.entity.StationGroup;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

/**
 * Adapter over the stations of a {@link StationGroup}, one page per station. The kind of page is
 * picked per station: a PBS schedule grid when the station has one, a news river when one of its
 * layouts is a news river, otherwise the list of its layouts. Subclasses build and bind the pages.
 * @see StationGroupView
 */
public abstract class StationGroupAdapter extends BaseAdapter {

    public enum StationViewType {
        LIST_OF_LAYOUTS,
        SINGLE_PBS_SCHEDULE_GRID,
        NEWS_RIVERS
    }

    private final Context mContext;
    private final StationGroup mGroup;

    public StationGroupAdapter(Context context, StationGroup group) {
        mContext = context;
        mGroup = group;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mGroup.getTotalCount();
    }

    @Override
    public Station getItem(int position) {
        return mGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return StationViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getStationViewType(position).ordinal();
    }

    public StationViewType getStationViewType(int position) {
        final Station station = getItem(position);
        if (station.findGridSchedule() != null) {
            return StationViewType.SINGLE_PBS_SCHEDULE_GRID;
        }
        for (StationLayout layout : station.getStationLayouts()) {
            if (layout.isNewsRivers()) {
                return StationViewType.NEWS_RIVERS;
            }
        }
        return StationViewType.LIST_OF_LAYOUTS;
    }

    /**
     * Reuses convertView when it was made for the same kind of page; createView may return null,
     * then updateView gives the page to show.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StationViewType type = getStationViewType(position);
        View view = convertView;
        if (view == null) {
            view = createView(type, position, parent);
        }
        return updateView(type, position, view, parent);
    }

    protected abstract View createView(StationViewType viewType, int position, ViewGroup parent);

    protected abstract View updateView(StationViewType viewType, int position, View view, ViewGroup parent);
}
