/*
 * Fetches search results from RbmApi in fixed-size pages keyed by page index. The initial load
 * fetches page 0 and gives 1 as the next key; later loads map key k to offset k times pageSize.
 * Empty keywords return an empty list without calling the API. The Factory builds a new source
 * with the same params and page size each time the paging library asks, taking the API from the
 * app model.
 */
package com.calravel.pra.search;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.calravel.App;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Segment;

import java.util.Collections;
import java.util.List;

class SearchResultDataSource extends PageKeyedDataSource<Integer, Segment> {

    private final static String TAG = SearchResultDataSource.class.getSimpleName();

    private final RbmApi rbmApi;
    private final SearchParams searchParams;
    private final int pageSize;

    SearchResultDataSource(RbmApi rbmApi, SearchParams searchParams, int pageSize) {
        this.rbmApi = rbmApi;
        this.searchParams = searchParams;
        this.pageSize = pageSize;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Segment> callback) {
        // LivePagedListBuilder runs loads on its background fetch executor, so this blocking call
        // stays off the main thread.
        List<Segment> res = doSearch(0, pageSize);
        // A null previous key means loadBefore is never requested in front of page 0.
        callback.onResult(res, null, 1);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Segment> callback) {
        // Key 0 is the first page, so it has no predecessor; any other key k reports k-1. For
        // example, key 3 with a page size of 100 loads offset 300 and reports 2.
        Integer b = params.key == 0 ? null : params.key - 1;
        List<Segment> res = loadPage(params);
        callback.onResult(res, b);
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Segment> callback) {
        callback.onResult(loadPage(params), params.key + 1);
    }

    private List<Segment> loadPage(LoadParams<Integer> params) {
        // Key 2 with a page size of 100 requests offset 200 with a limit of 100.
        return doSearch(pageSize * params.key, pageSize);
    }

    private List<Segment> doSearch(int offset, int limit) {
        if (searchParams.getKeywords().isEmpty())
            return Collections.emptyList();
        return rbmApi.searchSegments(searchParams.getKeywords(), offset, limit,
                searchParams.getSource(), searchParams.getStationGroupdId());
    }

    static class Factory extends DataSource.Factory<Integer, Segment> {
        private final SearchParams searchParams;
        private final int pageSize;

        Factory(SearchParams searchParams, int pageSize) {
            this.searchParams = searchParams;
            this.pageSize = pageSize;
        }

        @NonNull
        @Override
        public DataSource<Integer, Segment> create() {
            return new SearchResultDataSource(App.ctx().model().getRbmApi(),
                    searchParams, pageSize);
        }
    }
}
