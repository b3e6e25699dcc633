/*
 * Builds and binds the views of a station group by view type: createView makes an empty view and
 * updateView fills it for the station at that position. A list-of-layouts station gets a vertical
 * RecyclerView, and its StationLayoutAdapter is cached by list position, so binding the same
 * position again reuses that adapter. The host forwards onPause and onResume to every cached
 * adapter. clear(int) and clear() pause each adapter before dropping it. A news-rivers view is
 * updated in place, while updatePbsGridView builds a new grid view from the station each time.
 */
package com.calravel.fragments;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.pbs.schedule.grid.PbsScheduleGridStationLayoutView;
import com.calravel.pra.rivers.NewsRiversView;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

/**
 * Adapter of StationGroup.
 * @see StationGroupAdapter
 */
public class CurrentBadStationGroupAdapter extends StationGroupAdapter {
	/**
	 * Used as the initial capacity of the adapter cache; the SparseArray grows if more positions
	 * are bound.
	 */
	public static final int AVG_STATION_NUMBER = 6;

	/**
	 * Maps a list position to the StationLayoutAdapter bound there; an entry lives until
	 * clear(int) or clear() removes it.
	 */
	private final SparseArray<StationLayoutAdapter> stationLayoutAdapters;

	public CurrentBadStationGroupAdapter(Context context, StationGroup group) {
		super(context, group);
		stationLayoutAdapters = new SparseArray<StationLayoutAdapter>(AVG_STATION_NUMBER);

		initializeArrays();
	}

	private void initializeArrays() {
		stationLayoutAdapters.clear();
	}

	@Override
	protected View createView(StationViewType viewType, int position, ViewGroup parent) {
		View result;
		Station station = getItem(position);

		switch (viewType) {
			case LIST_OF_LAYOUTS:
				result = createStationLayoutsListView(station);
				break;
			case SINGLE_PBS_SCHEDULE_GRID:
				result = createPbsGridView(station);
				break;
			case NEWS_RIVERS:
				result = createNewsRiversView();
				break;
			default:
				throw new IllegalStateException("View creation is not defined for \"" + viewType + "\".");
		}

		return result;
	}

	@Override
	protected View updateView(StationViewType viewType, int position, View view, ViewGroup parent) {
		final Station station = getItem(position);
		final View result;

		switch (viewType) {
			case LIST_OF_LAYOUTS:
				result = updateStationLayoutsListView(view, position, station);
				break;
            case SINGLE_PBS_SCHEDULE_GRID:
                result = updatePbsGridView(view, station);
                break;
			case NEWS_RIVERS:
				// The cast throws ClassCastException if the view passed for NEWS_RIVERS was not
				// built by createNewsRiversView.
				result = updateNewsRiversView((NewsRiversView) view, station);
				break;
            default:
				throw new IllegalStateException("View updating is not defined for \"" + viewType + "\".");
		}

		return result;
	}

	private View createStationLayoutsListView(Station station) {
		RecyclerView recyclerView = new RecyclerView(getContext());
		// LinearLayoutManager with only a context lays the layouts out vertically.
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		return recyclerView;
	}

	/**
	 * Reuses the adapter cached for this position and creates one only on first bind; clear(int)
	 * or clear() must be called to drop it.
	 */
	private View updateStationLayoutsListView(View view, int position, Station station) {
		RecyclerView recyclerView = (RecyclerView) view;
		// The cache key is the position, not the station, so the adapter found is the one first
		// created for whatever station was bound at this position.
		StationLayoutAdapter adapter = stationLayoutAdapters.get(position);

		if (adapter == null) {
			adapter = createStationLayoutListAdapter(station);
			stationLayoutAdapters.put(position, adapter);
		}

		recyclerView.setAdapter(adapter);

		final int OFF_SCREEN_PAGE_NUM = 1;
		// Keeps one off-screen row view ready before rows go to the shared recycled pool.
		recyclerView.setItemViewCacheSize(OFF_SCREEN_PAGE_NUM);
		return recyclerView;
	}

	private StationLayoutAdapter createStationLayoutListAdapter(Station station) {
		return new StationLayoutAdapter(getContext(), station);
	}

	private View createPbsGridView(Station station) {
		return null;
	}

	private View updatePbsGridView(View view, Station station) {
		StationLayout pbsLayout = station.findGridSchedule();

		// A new grid view is built from the station's grid schedule key, its first parsed channel
		// id and the station id; the view argument is not used.
		PbsScheduleGridStationLayoutView pbsView = new PbsScheduleGridStationLayoutView(
				getContext(),
				pbsLayout.getPbsScheduleKey(),
				pbsLayout.getFirstParsedPbsChannelId(),
				station.getId()
		).withExtraLayouts(station);

		return pbsView.prepareView(null, null);
	}

	private View createNewsRiversView() {
		return new NewsRiversView(getContext());
	}

	private View updateNewsRiversView(NewsRiversView view, Station station) {
		view.updateWith(station);
		return view;
	}

	/**
	 * Pauses the cached adapter before dropping it, so it gets onPause before it is released; a
	 * position with no adapter is a no-op.
	 */
	public void clear(int position) {
		StationLayoutAdapter stationLayoutAdapter = stationLayoutAdapters.get(position);

		if (stationLayoutAdapter != null) {
			// onPause runs before delete, so an adapter is paused before the cache lets go of it.
			stationLayoutAdapter.onPause();
		}

		stationLayoutAdapters.delete(position);
	}

	public void clear() {
		final int size = stationLayoutAdapters.size();

		// Walks by index with valueAt because SparseArray keys are positions and need not be
		// contiguous, e.g. keys 0, 2 and 5.
		for (int i = 0; i < size; ++i) {
			StationLayoutAdapter stationLayoutAdapter = stationLayoutAdapters.valueAt(i);
			if (stationLayoutAdapter != null) {
				stationLayoutAdapter.onPause();
			}
		}
		// The cache is emptied only after every adapter was paused, so the next bind of any
		// position creates a new adapter.
		stationLayoutAdapters.clear();
	}

	/**
	 * Resumes every cached adapter; positions never bound or already cleared have no adapter and
	 * are skipped.
	 */
	public void onResume() {
		final int size = stationLayoutAdapters.size();

		for (int i = 0; i < size; ++i) {
			StationLayoutAdapter stationLayoutAdapter = stationLayoutAdapters.valueAt(i);
			if (stationLayoutAdapter != null) {
				stationLayoutAdapter.onResume();
			}
		}
	}

	public void onPause() {
		final int size = stationLayoutAdapters.size();

		for (int i = 0; i < size; ++i) {
			StationLayoutAdapter stationLayoutAdapter = stationLayoutAdapters.valueAt(i);
			if (stationLayoutAdapter != null) {
				stationLayoutAdapter.onPause();
			}
		}
	}
}
