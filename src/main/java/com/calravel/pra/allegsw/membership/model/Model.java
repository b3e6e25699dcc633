/*
 * Looks up station membership records over HTTP with Retrofit and judges eligibility from them.
 * One Api proxy is built on first use under the class lock, with Gson turning responses into
 * MembershipInfo. requestUserInfo only returns an unexecuted Call, which the caller must execute
 * or enqueue.
 */
package com.calravel.pra.allegsw.membership.model;

import androidx.annotation.Nullable;

import com.calravel.BuildConfig;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Station membership service: looks up a member by the username the web login returned.
 */
public final class Model {

    private static final String BASE_URL = BuildConfig.BACKEND_URL + "/allegsw/";

    interface Api {
        @GET("members/{username}")
        Call<MembershipInfo> member(@Path("username") String username);
    }

    private static Api sApi;

    private Model() {
    }

    private static synchronized Api api() {
        if (sApi == null) {
            sApi = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return sApi;
    }

    public static Call<MembershipInfo> requestUserInfo(String username) {
        return api().member(username);
    }

    /**
     * A missing record (unknown user, failed request) is not eligible.
     */
    public static boolean isEligible(@Nullable MembershipInfo info) {
        // The check ignores case, so ACTIVE also counts; a null status gives false.
        return info != null && "active".equalsIgnoreCase(info.status);
    }
}
