/*
 * Helpers for URL strings and Uri values: taking an image name from a path, turning a string into
 * an http(s) Uri, rewriting one query parameter, spotting image extensions, and shortening links
 * through a Bitly shortener. Both shorten variants read the access token from string resources.
 * They return the original URL when the token is empty or the shortener throws. One delivers the
 * result to a callback on the main thread with an optional progress dialog; the other returns a
 * Maybe subscribed on the io scheduler.
 */
package com.calravel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.google.common.base.Strings;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.urlshortener.bitly.BitlyUrlShortener;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.Set;

public class UrlUtils {
    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * Takes the text after the last '/' up to its first '.', so "a/b/logo.v2.png" gives "logo". A
     * name with no '.' makes indexOf return -1 and substring throw.
     */
    public static String getImageName(String url) {
        int slash = url.lastIndexOf('/');
        if (slash >= 0) {
            url = url.substring(slash + 1);
        }
        return url.substring(0, url.indexOf('.'));
    }

    public static Optional<Uri> repairHttpUrl(String urlString) {
        return Optional.ofNullable(urlString)
                .filterNot(Strings::isNullOrEmpty)
                .map(UrlUtils::prependHttp)
                .map(url -> Exceptional.of(() -> Uri.parse(url)))
                .executeIfPresent(uriOrEx -> uriOrEx.ifException(ex ->
                        Log.w(TAG, "Error repairHttpUrl(" + urlString + "): " + ex
                                .getMessage())))
                .flatMap(Exceptional::getOptional);
    }

    private static String prependHttp(String urlString) {
        String lowerUrl = urlString.toLowerCase();
        if (lowerUrl.startsWith("https://") || lowerUrl.startsWith("http://")) {
            return urlString;
        }

        return "http://" + urlString;
    }

    public interface ShortenedUrlHandler {
        void handleShortenedUrl(String shortUrl);
    }

    /**
     * A null callback means nothing happens. A null url sends null to the callback at once. A
     * missing token sends the original url synchronously, with no dialog.
     */
    public static void shorten(Activity activity, String url, ShortenedUrlHandler callback) {
        if (callback == null) {
            return;
        }

        if (url == null) {
            callback.handleShortenedUrl(null);
            return;
        }

        String genericAccessToken = Res.str(R.string.bitly_generic_access_token);
        if (LangUtils.isEmpty(genericAccessToken)) {
            Log.w(TAG, "URL Shortener is not set");
            callback.handleShortenedUrl(url);
            return;
        }

        // A dialog appears only when an Activity is passed; doOnTerminate dismisses it on success
        // or error.
        ProgressDialog dialog = activity != null ?
                ProgressDialog.show(activity, null, Res.str(R.string.progress_bar_title)) : null;

        // Shortener exceptions are logged and replaced by the original url, so the Single still
        // emits. The network call runs on the io scheduler and the callback on the main thread.
        Single.fromCallable(() -> Exceptional.of(() -> new BitlyUrlShortener(genericAccessToken).shorten(url))
                .ifException(e -> Log.e(TAG, "Error while shortening URL", e))
                .getOptional()
                .orElse(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .subscribe(shortUrl -> callback.handleShortenedUrl(shortUrl));
    }

    /**
     * Unlike the callback version, a null url gives an empty Maybe, and nothing runs until
     * subscription. The observing thread is left to the caller.
     */
    public static Maybe<String> shorten(String url) {
        if (url == null) {
            return Maybe.empty();
        }

        String genericAccessToken = Res.str(R.string.bitly_generic_access_token);
        if (LangUtils.isEmpty(genericAccessToken)) {
            Log.w(TAG, "URL Shortener is not set");
            return Maybe.just(url);
        }

        return Maybe.fromCallable(() -> Exceptional.of(() -> new BitlyUrlShortener(genericAccessToken).shorten(url))
                .ifException(e -> Log.e(TAG, "Error while shortening URL", e))
                .getOptional()
                .orElse(url))
                .onErrorReturnItem(url)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Matches the extension anywhere in the lower-cased string, so query text such as "?f=a.png"
     * also counts.
     */
    public static boolean isImage(String url) {
        url = url.toLowerCase(Locale.getDefault());
        return url.contains(".png") ||
                url.contains(".jpg") ||
                url.contains(".jpeg") ||
                url.contains(".gif");
    }

    /**
     * Rebuilds the query name by name, keeping only the first value of each (getQueryParameter),
     * so repeated keys collapse to one. A name that is not already present is not added.
     */
    public static Uri replaceQueryParam(Uri uri, String paramNameToReplace, String newParamValue) {
        Set<String> queryParamNames = uri.getQueryParameterNames();
        Uri.Builder uriBuilder = uri.buildUpon().clearQuery();
        for (String paramName : queryParamNames) {
            String paramValue = paramName.equals(paramNameToReplace) ?
                    newParamValue : uri.getQueryParameter(paramName);
            uriBuilder.appendQueryParameter(paramName, paramValue);
        }
        return uriBuilder.build();
    }
}
