/*
 * Supplies stations as tab pages, giving for each position a title or a pair of icon URLs and the
 * current program name. Stations come either from a filtered copy of the model's live stations,
 * held by one of two lazily created instances (news or on-demand), or from a list passed in by the
 * caller. The selected index is only stored here, so the tab component can read it back.
 */
package com.calravel.adapters;

import android.text.TextUtils;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.TabPageAdapter;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.rbm.data.NewsFeed;
import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StreamPickerAdapter implements TabPageAdapter {
    private static final int NEWS_MODE = 1;
    private static final int ONDEMAND_MODE = 2;
    /**
     * One cached instance per mode. The model's live stations are read only when each instance is
     * created, so later model changes do not reach it.
     */
    private static StreamPickerAdapter onDemandInstance;
    private static StreamPickerAdapter newsInstance;
    private final List<Station> mStations;
    private final boolean mUseGroupIcon;
    private int mSelectedIndex;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    @Deprecated
    public static synchronized StreamPickerAdapter getNewsInstance() {
        if (newsInstance == null) {
            newsInstance = new StreamPickerAdapter(NEWS_MODE);
        }
        return newsInstance;
    }

    @Deprecated
    public static synchronized StreamPickerAdapter getOnDemandInstance() {
        if (onDemandInstance == null) {
            onDemandInstance = new StreamPickerAdapter(ONDEMAND_MODE);
        }
        return onDemandInstance;
    }

    /**
     * Do not use directly!
     * Use {@link #getNewsInstance()} or {@link #getOnDemandInstance()} instead
     */
    private StreamPickerAdapter(int mode) {
        List<Station> stations = App.ctx().model().getLiveStations();
        switch (mode) {
            case NEWS_MODE:
                mStations = filterNewsStations(stations);
                break;
            case ONDEMAND_MODE:
                mStations = filterOnDemandStations(stations);
                break;
            // An unknown mode yields an empty list.
            default:
                mStations = Collections.emptyList();
                break;
        }
        // The mode-based instances never use channel logos.
        mUseGroupIcon = false;
    }

    public StreamPickerAdapter(List<Station> data, boolean useGroupIcon) {
        // Copying keeps later changes to the caller's list out of this adapter.
        mStations = new ArrayList<>(data);
        mUseGroupIcon = useGroupIcon;
    }

    /**
     * Keeps only stations with at least one news feed. When exactly two remain and their feed
     * lists have the same URLs in the same order, the first station is removed so the same news is
     * not offered twice. For example, two stations with feeds [a, b] leave only the second, while
     * [a, b] and [b, a] keep both.
     */
    private static List<Station> filterNewsStations(Collection<Station> stations) {
        List<Station> result = new ArrayList<>(stations.size());
        for (Station station : stations) {
            if (station.getNewsFeeds() != null && !station.getNewsFeeds().isEmpty()) {
                result.add(station);
            }
        }

        if (result.size() == 2) {
            List<NewsFeed> first = result.get(0).getNewsFeeds();
            List<NewsFeed> second = result.get(1).getNewsFeeds();

            if (first.size() == second.size()) {
                boolean equal = true;

                Iterator<NewsFeed> firstIterator = first.iterator();
                Iterator<NewsFeed> secondIterator = second.iterator();

                while (firstIterator.hasNext() && secondIterator.hasNext() && equal) {
                    equal = TextUtils.equals(firstIterator.next().getUrl(), secondIterator.next().getUrl());
                }

                if (equal) {
                    result.remove(0);
                }
            }
        }

        return result;
    }

    private static List<Station> filterOnDemandStations(Collection<Station> stations) {
        List<Station> result = new ArrayList<>(stations.size());
        for (Station station : stations) {
            // The comparison ignores case, and a station with no source set is kept.
            if (!"None".equalsIgnoreCase(station.getOnDemandSource())) {
                result.add(station);
            }
        }
        return result;
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Returns the position of the first station with the same id, or -1.
     */
    public int getStationInfoIndex(Station station) {
        int id = station.getId();
        for (int i = 0, l = mStations.size(); i < l; i++) {
            if (mStations.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public Station get(int index) {
        return mStations.get(index);
    }

    @Override
    public int getCount() {
        return mStations.size();
    }

    @Override
    public String getPageTitle(int position) {
        if (position >= mStations.size())
            return null;

        Station station = mStations.get(position);
        // The name is returned only when the station has no header logo, so a tab shows either
        // text or a logo.
        return TextUtils.isEmpty(station.getHeaderLogoUrl()) ? station.getName() : null;
    }

    @Override
    public String getActiveIcon(int position) {
        if (position >= mStations.size())
            return null;

        Station station = mStations.get(position);
        String channelActiveLogo = station.getChannelActiveLogo();
        String activeHeaderLogoUrl = station.getActiveHeaderLogoUrl();
        // The channel logo is used only when group icons are on and the station has both a channel
        // order and a channel active logo. Otherwise the header logo is returned, which may itself
        // be empty.
        return (mUseGroupIcon && LangUtils.isNotEmpty(station.getStationChannelOrder()) && LangUtils.isNotEmpty(channelActiveLogo)) ?
            channelActiveLogo :
            activeHeaderLogoUrl;
    }

    @Override
    public String getInactiveIcon(int position) {
        if (position >= mStations.size())
            return null;

        Station station = mStations.get(position);
        String channelInactiveLogo = station.getChannelInactiveLogo();
        String headerLogoUrl = station.getHeaderLogoUrl();
        return (mUseGroupIcon && LangUtils.isNotEmpty(station.getStationChannelOrder()) && LangUtils.isNotEmpty(channelInactiveLogo)) ?
            channelInactiveLogo :
            headerLogoUrl;
    }

    @Override
    public String getProgramName(int position) {
        // Out-of-range positions, including negative ones, give an empty name instead of throwing.
        if (position >= 0 && position < mStations.size()) {
            return LoadSchedule.getProgramName(mStations.get(position));
        }
        return "";
    }

    /**
     * Same lookup as getStationInfoIndex, but it takes the id directly.
     */
    public int getStationIndexById(int stationId){
        int position = 0;

        for (Station station : mStations) {
            if(station.getId() == stationId) return position;

            position++;
        }

        return -1;
    }
}
