/*
 * Keeps the search state as a stream of SearchParams; each new value switches the results to a
 * fresh paged LiveData from SearchInteractor.performSearch. The loading flag turns true when
 * params change and false when the matching result list arrives. The filter mode is fixed at
 * construction: THIS_STATION when toggles are configured, HIDE otherwise. Every setter derives its
 * new params from the last value, or from the configured defaults before any search.
 */
package com.calravel.pra.search;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.PagedList;

import com.google.common.base.MoreObjects;
import com.calravel.rbm.data.Segment;

public class SearchViewModel extends ViewModel {

    @SuppressWarnings("unused")
    private static final String TAG = SearchViewModel.class.getSimpleName();

    private final SearchInteractor interactor = new SearchInteractor();
    private final MutableLiveData<SearchParams> searchParams = new MutableLiveData<>();
    /**
     * switchMap stops forwarding the previous search's LiveData once params change, so stale pages
     * are not delivered.
     */
    private final LiveData<PagedList<Segment>> searchResults = Transformations.switchMap(searchParams, SearchInteractor::performSearch);
    private final MediatorLiveData<Boolean> loading = new MediatorLiveData<>();
    private final LiveData<Toggles> filter;

    public SearchViewModel() {
        // These sources are active only while loading itself has an active observer.
        loading.addSource(searchParams, __ -> loading.setValue(true));
        loading.addSource(searchResults, __ -> loading.setValue(false));

        // The filter value is set once here; later toggle choices change only the search params.
        this.filter = new MutableLiveData<>(interactor.getUseToggles() ? Toggles.THIS_STATION : Toggles.HIDE);
    }

    enum  Toggles {
        HIDE,
        ALL,
        THIS_STATION,
    }

    public void setKeywords(String keywords) {
        searchParams.setValue(getLastSearchParam().keywords(keywords));
    }

    public void setStationFilter(Toggles type) {
        // Any mode other than THIS_STATION, including HIDE, clears the station restriction to
        // null.
        Integer stationGroupdId = (type == Toggles.THIS_STATION) ? interactor.getStationId() : null;
        this.searchParams.setValue(getLastSearchParam().stationGroupdId(stationGroupdId));
    }

    public LiveData<PagedList<Segment>> getSearchResults() {
        return searchResults;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<Toggles> stationFilter() {
        return this.filter;
    }

    public void onSearchClearClicked() {
        // Empty keywords make the data source return an empty list, which clears the displayed
        // results.
        this.searchParams.setValue(getLastSearchParam().keywords(""));
    }

    private SearchParams getLastSearchParam() {
        @Nullable SearchParams params = searchParams.getValue();
        // Before the first setValue there is no value, so the configured initial params are used.
        return (params == null)
                ? interactor.getInitialSearchParams()
                : params;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("searchParams", searchParams)
                .toString();
    }
}
