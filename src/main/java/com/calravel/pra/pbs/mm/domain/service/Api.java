/*
 * Declares the Retrofit endpoints of the media-manager REST service, each returning an RxJava
 * Single of a Json response type, plus the enums whose values go into paths and query strings.
 * Relative paths resolve against the base URL given to the Retrofit builder, and varargs AssetType
 * arguments become one repeated "type" query parameter per element. Aux covers the calls that
 * can't be a single annotated request, such as following page links.
 */
package com.calravel.pra.pbs.mm.domain.service;

import com.calravel.pra.common.retrofit.ParamSet;
import com.calravel.pra.pbs.mm.domain.service.data.Availability;
import com.calravel.pra.pbs.mm.domain.service.data.Json;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface Api {

    /**
     * Operations built on top of the annotated endpoints: fetching an absolute URL, combining
     * several pages, or deriving an asset query from another response.
     */
    interface Aux {

        <T> Single<T> doRawRequest(String urlString, Class<T> type);

        Maybe<Json.Assets> getAssetsFor(Json.Response<? extends Json.Array<?>> json);

        Single<Json.Seasons> getAllSeasons(String showId);
    }

    enum DataType {
        episode,
        season,
        show,
        special,
    }

    enum AssetType {
        clip,
        preview,
        full_length,
    }

    enum AssetSort {
        encored_on,
        premiered_on;

        /**
         * The bare name is the ascending sort value, e.g. premiered_on.asc() gives "premiered_on".
         */
        public String asc() {
            return this.name();
        }

        /**
         * A leading "-" is the descending form, as in the fixed sort=-ordinal of getSeasons, so
         * premiered_on.desc() gives "-premiered_on".
         */
        public String desc() {
            return "-" + this.name();
        }
    }

    /**
     * Pairs a list of asset ids with the hyphenated query name the service expects for that kind
     * of id.
     */
    enum AssetIdName {
        EPISODE_ID("episode-id"),
        SPECIAL_ID("special-id");

        private final String mIdName;

        AssetIdName(String idName) {
            mIdName = idName;
        }

        /**
         * For example, EPISODE_ID.buildSet(["a","b"]) yields a ParamSet keyed "episode-id" holding
         * both ids, which getAssets takes as its QueryMap.
         */
        public ParamSet<String> buildSet(final List<String> assetIds) {
            return new ParamSet<String>(mIdName, assetIds);
        }
    }

    @GET("shows/{id}/")
    Single<Json.Show> getShow(
            @Path("id") String showSlug);

    /**
     * The response may be one page of several, and getAllSeasons follows its "next" links to
     * collect the rest.
     */
    @GET("shows/{id}/seasons/?sort=-ordinal")
    Single<Json.Seasons> getSeasons(
            @Path("id") String showSlug);

    @GET("seasons/{id}/episodes/?fetch-related&membership")
    Single<Json.Episodes> getEpisodes(
            @Path("id") String seasonId);

    /**
     * Special episode assets
     */
    @GET("shows/{id}/specials/?fetch-related&membership")
    Single<Json.Episodes> getSpecials(
            @Path("id") String showId);

    /**
     * Calling with no types sends no "type" parameter at all.
     */
    @GET("shows/{id}/assets/?fetch-related&membership")
    Single<Json.Assets> getShowAssets(
            @Path("id") String showSlug,
            @Query("type") AssetType... types);

    @GET("seasons/{id}/assets/?sort=-premiered_on&membership")
    Single<Json.Assets> getSeasonAssets(
            @Path("id") String seasonId,
            @Query("type") AssetType... types);

    @GET("assets/?membership")
    Single<Json.Assets> getAssets(
            @Query("show-id") String showId,
            @QueryMap ParamSet<String> assetIdSet,
            @Query("available") Availability availability,
            @Query("sort") String sort,
            @Query("page-size") Integer pageSize,
            @Query("type") AssetType... type);

    @GET("assets/{id}/?membership")
    Single<Json.Asset> getAsset(
            @Path("id") String assetSlug);

}
