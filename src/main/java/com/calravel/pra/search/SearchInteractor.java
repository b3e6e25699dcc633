/*
 * Reads the search defaults from resources and builds the paged result stream. Each performSearch
 * call makes a new factory and LiveData with pages of 100 and placeholders disabled, so each
 * params change gets its own independent stream.
 */
package com.calravel.pra.search;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.rbm.data.Segment;

class SearchInteractor {

    static private final String TAG = SearchInteractor.class.getSimpleName();
    private static final int PAGE_SIZE = 100;

    SearchParams getInitialSearchParams() {
        // Keywords start empty, and the data source returns an empty list for empty keywords, so
        // nothing is fetched until a query is submitted; the station id matches the THIS_STATION
        // default filter.
        return new SearchParams("", Res.str(R.string.cfg_search_source), getStationId());
    }

    int getStationId() {
        return Res.intg(R.integer.stationId);
    }

    boolean getUseToggles() {
        return Res.bool(R.bool.cfg_search_displayToggles);
    }

    static @NonNull
    LiveData<PagedList<Segment>> performSearch(SearchParams params) {
        SearchResultDataSource.Factory factory = new SearchResultDataSource.Factory(params, PAGE_SIZE);
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(PAGE_SIZE)
                .build();
        return new LivePagedListBuilder<>(factory, config).build();
    }
}
