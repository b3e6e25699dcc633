/*
 * An immutable set of search inputs: keywords, source and station group id. Each with-style method
 * returns a copy that differs in one field, so SearchViewModel can derive new params from the last
 * ones without altering params already handed to a data source.
 */
package com.calravel.pra.search;

import com.google.common.base.MoreObjects;

class SearchParams {
    private final String keywords;
    private final String source;
    /**
     * SearchViewModel sets this to null for any filter other than THIS_STATION, and that null is
     * passed on to the API call.
     */
    private final Integer stationGroupdId;

    SearchParams(String keywords, String source, Integer stationGroupdId) {
        this.keywords = keywords;
        this.source = source;
        this.stationGroupdId = stationGroupdId;
    }

    String getKeywords() {
        return keywords;
    }

    String getSource() {
        return source;
    }

    Integer getStationGroupdId() {
        return stationGroupdId;
    }

    /**
     * Only the named field changes; for example, keywords("news") keeps the source and station id
     * of the receiver.
     */
    SearchParams keywords(String keywords) {
        return new SearchParams(keywords, source, stationGroupdId);
    }

    SearchParams source(String source) {
        return new SearchParams(keywords, source, stationGroupdId);
    }

    SearchParams stationGroupdId(Integer stationGroupdId) {
        return new SearchParams(keywords, source, stationGroupdId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("keywords", keywords)
                .add("source", source)
                .add("stationGroupdId", stationGroupdId)
                .toString();
    }
}
