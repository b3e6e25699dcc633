package com.calravel.rbm.api;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.calravel.rbm.Credentials;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts on RbmWebApi's internal marker headers and strips them before the request leaves:
 * "X-Internal-Array-Rearrangement: name, join" merges the repeated values of query parameter
 * name into one comma-joined value; "X-Internal-Authorization" set to "none" sends the request
 * without the user's credentials, otherwise Basic credentials are added when the user has any.
 */
class RequestInterceptor implements Interceptor {
    private final Supplier<Credentials> mCredentials;

    RequestInterceptor(Supplier<Credentials> credentials) {
        mCredentials = credentials;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        final String rearrangement = request.header(RbmWebApi.X_INTERNAL_ARRAY_REARRANGEMENT);
        if (rearrangement != null) {
            builder.removeHeader(RbmWebApi.X_INTERNAL_ARRAY_REARRANGEMENT);
            final String[] parts = rearrangement.split(",");
            final String name = parts[0].trim();
            final String action = parts.length > 1 ? parts[1].trim() : "join";
            final List<String> values = request.url().queryParameterValues(name);
            if ("join".equals(action) && values.size() > 1) {
                HttpUrl url = request.url().newBuilder()
                        .removeAllQueryParameters(name)
                        .addQueryParameter(name, Joiner.on(',').skipNulls().join(values))
                        .build();
                builder.url(url);
            }
        }

        final String authorization = request.header(RbmWebApi.X_INTERNAL_AUTHORIZATION);
        builder.removeHeader(RbmWebApi.X_INTERNAL_AUTHORIZATION);
        if (!RbmWebApi.NONE.equals(authorization) && request.header("Authorization") == null) {
            final Credentials credentials = mCredentials == null ? null : mCredentials.get();
            if (credentials != null) {
                builder.header("Authorization", okhttp3.Credentials.basic(credentials.username, credentials.password));
            }
        }

        return chain.proceed(builder.build());
    }
}
