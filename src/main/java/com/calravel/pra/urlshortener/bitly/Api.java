/*
 * Builds a Retrofit client for the Bitly v4 routes served under the app's backend URL, and
 * declares two calls: one lists groups and one shortens a link. The static factory wraps an
 * OkHttpClient so that every request carries a bearer token and a five-second call limit. The
 * nested classes are the request and response bodies that Gson maps to and from JSON.
 */
package com.calravel.pra.urlshortener.bitly;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Api {

    /**
     * The trailing slash matters because Retrofit requires a base URL ending in "/" so that the
     * relative paths "groups" and "shorten" resolve beneath it.
     */
    String API_URL = com.calravel.BuildConfig.BACKEND_URL + "/bitly/v4/";

    /**
     * Passing null builds a fresh client. Otherwise newBuilder derives a copy that shares the
     * given client's connection pool and dispatcher and leaves the original unchanged.
     */
    @NonNull
    static Api get(String token, OkHttpClient okHttpClient) {
        String bearer = "Bearer " + token;
        Interceptor tokenHeaderInterceptor = chain -> {
            Request request = chain.request().newBuilder()
                    .addHeader("Authorization", bearer)
                    .build();
            return chain.proceed(request);
        };

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        // callTimeout limits the whole call, from connecting to reading the body, to five seconds.
        OkHttpClient client = okHttpClient.newBuilder()
                .callTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(tokenHeaderInterceptor)
                .build();

        return new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(Api.class);
    }

    @GET("groups")
    Call<GroupsResponse> groups();

    @SuppressWarnings("unused")
    class GroupsResponse {
        private Group[] groups;

        public Group[] getGroups() {
            return groups;
        }
    }

    @SuppressWarnings("unused")
    class Group {
        private String guid;

        public String getGuid() {
            return guid;
        }
    }

    @POST("shorten")
    @Headers({"Content-Type: application/json"})
    Call<ShortenUrlResponse> shorten(@Body ShortenUrlRequestBody request);

    @SuppressWarnings("unused")
    class ShortenUrlRequestBody {
        /**
         * The fields keep snake_case names because Gson serializes field names as written, which
         * produces the group_guid and long_url JSON keys.
         */
        private String group_guid;
        private String long_url;

        ShortenUrlRequestBody(String groupGuid, String longUrl) {
            this.group_guid = groupGuid;
            this.long_url = longUrl;
        }
    }

    @SuppressWarnings("unused")
    class ShortenUrlResponse {
        private String link;

        public String getLink() {
            return link;
        }
    }
}
