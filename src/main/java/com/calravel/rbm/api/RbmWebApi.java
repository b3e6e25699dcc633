/*
 * Retrofit interface for the station group, station and on-demand XML endpoints, plus factories
 * that build an implementation. The credentials variant of create adds a 100 MB disk cache and a
 * RequestInterceptor to the shared Httpx client. Builder then combines a client and a base URL
 * with DataConverterFactory for bodies and the RxJava2 call adapter, so each endpoint returns a
 * Single.
 */
package com.calravel.rbm.api;

import com.google.common.base.Supplier;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Station;

import io.reactivex.Single;

import java.io.File;
import java.util.List;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RbmWebApi {
    String NONE = "none";
    String X_INTERNAL_ARRAY_REARRANGEMENT = "X-Internal-Array-Rearrangement";
    String X_INTERNAL_AUTHORIZATION = "X-Internal-Authorization";
    String TAG = "RbmWebApi";

    @Headers(X_INTERNAL_ARRAY_REARRANGEMENT + ": accepts_media_types, join")
    @GET("/v2/station_group.xml")
    Single<List<Station>> getStationGroup(@Query("station_id") int stationId, @Query("accepts_media_types") RbmApi.MediaType[] types);

    @Headers(X_INTERNAL_ARRAY_REARRANGEMENT + ": accepts_media_types, join")
    @GET("/v2/stations/{id}.xml")
    Single<Station> getStation(@Path("id") int stationId, @Query("accepts_media_types") RbmApi.MediaType[] types);

    /**
     * The response body reaches OnDemandOverview through the converter factory registered in
     * Builder.build.
     */
    @GET("/v2/stations/{id}/progseg.xml")
    Single<OnDemandOverview> getOnDemandOverview(@Path("id") int stationId);

    static RbmWebApi create(Supplier<Credentials> credentialsSupplier) {
        // The cache sits in an rbm-api folder under the app cache directory. Deriving the client
        // with newBuilder keeps the shared client's settings and adds only the cache and the
        // interceptor.
        Cache cache = new Cache(new File(Ctx.get().getCacheDir(), "rbm-api"), LangUtils.units.MB(100));
        OkHttpClient client = Httpx.getClient()
                .newBuilder()
                .cache(cache)
                .addInterceptor(new RequestInterceptor(credentialsSupplier))
                .build();
        return new Builder().httpClient(client).build();
    }

    /**
     * The given client is used as is, without the cache or credentials interceptor; the base URL
     * still comes from RbmApi.config.
     */
    static RbmWebApi create(OkHttpClient client) {
        return new Builder().httpClient(client).build();
    }

    class Builder {
        private OkHttpClient httpClient;
        private HttpUrl baseUrl;

        RbmWebApi build() {
            // Unset fields fall back at build time: the client to Httpx.getClient, and the base
            // URL to RbmApi.config.baseUrl. The config must therefore be filled in before build
            // whenever no URL was given.
            OkHttpClient client = httpClient == null ? Httpx.getClient() : httpClient;
            HttpUrl baseUrl = this.baseUrl;
            if (baseUrl == null) {
                // HttpUrl.parse returns null for a string that is not a well-formed http or https
                // URL, and Retrofit's baseUrl then rejects the null.
                baseUrl = HttpUrl.parse(RbmApi.config.baseUrl);
            }
            return new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(new DataConverterFactory())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(RbmWebApi.class);
        }

        /**
         * Both setters return the builder so that calls can be chained before build.
         */
        Builder httpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        Builder baseUrl(HttpUrl baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }
}
