/*
 * Shortens a URL through the Bitly API, blocking on each request with execute(), so callers must
 * stay off Android's main thread. The shorten request needs a group guid, which is fetched once
 * from the groups call and then cached. The first shorten therefore costs two requests and later
 * ones cost one. Any non-2xx reply or I/O error surfaces as a RuntimeException.
 */
package com.calravel.pra.urlshortener.bitly;

import androidx.annotation.NonNull;

import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.urlshortener.UrlShortener;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;

public class BitlyUrlShortener implements UrlShortener {

    @NonNull
    private final Api api;

    private String groupGuid;

    /**
     * Creates new BitlyUrlShortener instance.
     *
     * @param personalAccessToken access token
     * @param okHttpClient        optional OkHttpClient instance. See {@link Api#get(String, OkHttpClient)}
     */
    public BitlyUrlShortener(String personalAccessToken, OkHttpClient... okHttpClient) {
        // Only the first optional client is used. When none is given, null reaches Api.get, which
        // then creates its own client.
        this.api = Api.get(personalAccessToken,
                LangUtils.isNotEmpty(okHttpClient) ? okHttpClient[0] : null
        );
    }

    @Override
    public String shorten(String url) {
        try {
            Call<Api.ShortenUrlResponse> call = api.shorten(createRequestBody(url));
            Response<Api.ShortenUrlResponse> response = call.execute();
            if (response.isSuccessful()) {
                return response.body().getLink();
            } else {
                throw new RuntimeException(response.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Api.ShortenUrlRequestBody createRequestBody(String longUrl) throws IOException {
        return new Api.ShortenUrlRequestBody(getGroupGuid(), longUrl);
    }

    private String getGroupGuid() throws IOException {
        // A failed lookup leaves the cache null, so the next shorten retries it. On success the
        // guid of the first group returned is stored.
        if (groupGuid == null) {
            Call<Api.GroupsResponse> call = api.groups();
            Response<Api.GroupsResponse> response = call.execute();
            if (response.isSuccessful()) {
                groupGuid = response.body().getGroups()[0].getGuid();
            } else {
                throw new RuntimeException(response.toString());
            }
        }
        return groupGuid;
    }
}
