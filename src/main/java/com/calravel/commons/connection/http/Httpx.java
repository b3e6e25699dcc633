/*
 * Sends HTTP requests through one shared OkHttp client that is built lazily from the global Config
 * and the installed authenticator. Requests are assembled with the fluent Builder that
 * request(url) returns, and execute runs them, fetching the client through getClient on every
 * call. getClient compares the current user agent, read timeout and authenticator with the ones
 * the cached client was built with, and rebuilds the client on any difference. The get helpers
 * wrap execute for plain GETs and turn an unsuccessful status into IOException.
 */
package com.calravel.commons.connection.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

/**
 * OkHttp wrapper: one shared client set up from {@link Config#GLOBAL}, with an optional app-wide
 * basic authenticator, and a request builder.
 */
public final class Httpx {

    private static final String TAG = "Httpx";
    private static final String AUTHORIZATION = "Authorization";

    public static final MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml; charset=utf-8");

    private static OkHttpClient sClient;
    /**
     * The settings sClient was built with; a change rebuilds it.
     */
    private static String sClientUserAgent;
    private static long sClientReadTimeout;
    private static Authenticator sClientAuthenticator;

    /**
     * This is volatile because install and uninstall are not synchronized, while getClient reads
     * it under the class lock.
     */
    private static volatile Authenticator sAuthenticator;

    private Httpx() {
    }

    public static class Config {
        public static final Config GLOBAL = new Config();

        /**
         * Sent with every request that sets no User-Agent itself; null keeps OkHttp's.
         */
        public volatile String userAgent;
        /**
         * The value is in milliseconds, as getClient passes it with TimeUnit.MILLISECONDS; the
         * default is ten seconds.
         */
        public volatile long readTimeout = 10000L;
    }

    /**
     * Answers 401 challenges with the given credentials for every request of the shared client.
     */
    public static void installBasicAuthenticator(String user, String pass) {
        // The authenticator is only stored here, and the next getClient call sees a new instance
        // and rebuilds the client. Installing the same credentials again therefore still triggers
        // a rebuild.
        sAuthenticator = new BasicAuthenticator(user, pass);
    }

    public static void uninstallBasicAuthenticator() {
        sAuthenticator = null;
    }

    public static synchronized OkHttpClient getClient() {
        final Config cfg = Config.GLOBAL;
        // Each setting is read once into a local, so a concurrent change cannot make the
        // comparison and the build use different values.
        final String userAgent = cfg.userAgent;
        final long readTimeout = cfg.readTimeout;
        final Authenticator authenticator = sAuthenticator;
        // Authenticators are compared by identity, and the user agent by equals, with null
        // matching only null. For example, changing readTimeout from 10000 to 30000 makes the next
        // call build a new client.
        if (sClient == null || readTimeout != sClientReadTimeout || authenticator != sClientAuthenticator
                || !(userAgent == null ? sClientUserAgent == null : userAgent.equals(sClientUserAgent))) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            if (userAgent != null) {
                // The interceptor captures this build's userAgent and fills the header only when
                // the request set none, so a User-Agent set through Builder.header wins.
                builder.addInterceptor(chain -> {
                    final Request request = chain.request();
                    return chain.proceed(request.header("User-Agent") != null ? request
                            : request.newBuilder().header("User-Agent", userAgent).build());
                });
            }
            if (authenticator != null) {
                builder.authenticator(authenticator);
            }
            // The recorded settings change only after build returns, so a build that throws leaves
            // the previous client and settings in place.
            sClient = builder.build();
            sClientUserAgent = userAgent;
            sClientReadTimeout = readTimeout;
            sClientAuthenticator = authenticator;
        }
        return sClient;
    }

    public static Builder request(String url) {
        return new Builder(new Request.Builder().url(url));
    }

    public static Builder request(HttpUrl url) {
        return new Builder(new Request.Builder().url(url));
    }

    /**
     * The body of a successful GET; an unsuccessful status throws IOException.
     */
    public static ResponseBody get(String url) throws IOException {
        // The request runs through Builder.execute, so the shared client's user agent and
        // authenticator apply.
        final Response response = request(url).execute();
        if (!response.isSuccessful()) {
            // The response is closed before throwing because the caller never receives it. code()
            // reads the status line, not the body, so it is still available afterwards.
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        // The caller owns the returned body and is responsible for releasing it.
        return response.body();
    }

    public static String getString(String url) throws IOException {
        return get(url).string();
    }

    /**
     * Like getString, with null for any failure.
     */
    public static String getStringQuietly(String url) {
        // Any Exception is caught, not only IOException, so a URL that Request.Builder rejects
        // with IllegalArgumentException also yields null.
        try {
            return getString(url);
        } catch (Exception e) {
            Log.w(TAG, "Can't load " + url, e);
            return null;
        }
    }

    public static InputStream getInputStream(String url) throws IOException {
        return get(url).byteStream();
    }

    /**
     * Answers a 401 with basic credentials, once per request: a challenge to a request that
     * already carried them gives up.
     */
    public static class BasicAuthenticator implements Authenticator {
        private final String mCredential;

        public BasicAuthenticator(String user, String pass) {
            // A null user or password becomes empty, so a header value is always produced.
            mCredential = Credentials.basic(user == null ? "" : user, pass == null ? "" : pass);
        }

        @Override
        public Request authenticate(Route route, Response response) {
            // If the failed request already carried exactly this credential, returning null makes
            // OkHttp stop and hand the 401 to the caller rather than retrying again.
            if (mCredential.equals(response.request().header(AUTHORIZATION))) {
                return null;
            }
            // Otherwise the same request is retried with the Authorization header replaced, which
            // covers requests that sent other credentials or none.
            return response.request().newBuilder().header(AUTHORIZATION, mCredential).build();
        }
    }

    public static class Builder {
        private final Request.Builder mRequest;
        /**
         * withLogs sets this flag, and execute checks it both before and after the call.
         */
        private boolean mLogs;

        Builder(Request.Builder request) {
            mRequest = request;
        }

        public Builder addHeader(String name, String value) {
            mRequest.addHeader(name, value);
            return this;
        }

        /**
         * header replaces any earlier value of that name, while addHeader keeps earlier values and
         * adds another.
         */
        public Builder header(String name, String value) {
            mRequest.header(name, value);
            return this;
        }

        /**
         * Each entry goes through header, so it replaces any value already set under that name.
         */
        public Builder headers(Map<String, String> headers) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                mRequest.header(h.getKey(), h.getValue());
            }
            return this;
        }

        /**
         * Sends the credentials up front, without waiting for a challenge.
         */
        public Builder authBasic(String user, String pass) {
            // If these are the same credentials as the installed BasicAuthenticator, a 401 is
            // returned as is because the header strings match.
            mRequest.header(AUTHORIZATION, Credentials.basic(user == null ? "" : user, pass == null ? "" : pass));
            return this;
        }

        public Builder post(MediaType type, String content) {
            return post(RequestBody.create(type, content));
        }

        public Builder post(RequestBody body) {
            mRequest.post(body);
            return this;
        }

        public Builder put(MediaType type, String content) {
            mRequest.put(RequestBody.create(type, content));
            return this;
        }

        public Builder head() {
            mRequest.head();
            return this;
        }

        /**
         * Logs the request line and the response status.
         */
        public Builder withLogs() {
            mLogs = true;
            return this;
        }

        public Response execute() throws IOException {
            // The request is built at execute time, so header and body calls must come first; each
            // execute builds a new Request from the same builder.
            final Request request = mRequest.build();
            if (mLogs) {
                Log.d(TAG, "--> " + request.method() + " " + request.url());
            }
            // getClient is called per request so that Config and authenticator changes made since
            // the previous request take effect.
            final Response response = getClient().newCall(request).execute();
            if (mLogs) {
                Log.d(TAG, "<-- " + response.code() + " " + response.message() + " " + request.url());
            }
            return response;
        }
    }
}
