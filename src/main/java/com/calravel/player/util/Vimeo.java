/*
 * Turns a Vimeo video ID into a playable video URL or a thumbnail URL by fetching JSON from
 * backend endpoints built from the ID. fetchVideoUrl reads the player config and chooses a
 * preferred Resolution from connection speed and screen size. It then searches the h264 map, and
 * the progressive list only if that gives nothing. asyncFetchVideoUrl runs the same lookup off the
 * main thread. The remaining helpers build and parse player-page URLs.
 */
package com.calravel.player.util;

import android.content.res.Configuration;

import com.google.common.collect.Ordering;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.util.Connectivity;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vimeo {
    
    public static final String VIMEO_PLAYER_PATH = "https://player.vimeo.com/video/";
    
    private static final String TAG = Vimeo.class.getSimpleName();
    /**
     * MessageFormat replaces {0} with the video ID.
     */
    private static final String PLAYER_CONFIG_URL_TEMPLATE = com.calravel.BuildConfig.BACKEND_URL + "/vimeo/video/{0}/config";
    private static final String VIDEO_META_DATA_URL_TEMPLATE = com.calravel.BuildConfig.BACKEND_URL + "/vimeo/api/v2/video/{0}.json";
    
    /**
     * Returns null when neither h264 nor progressive yields a URL; network and JSON failures are
     * thrown instead.
     */
    public static String fetchVideoUrl(final String videoId) throws IOException, JSONException {
        final String playerConfigString = readString(MessageFormat.format(PLAYER_CONFIG_URL_TEMPLATE, videoId));
        final Resolution preferredResolution;
        // A slow connection forces the mobile resolution whatever the screen size is.
        if (!Connectivity.isConnectedFast(Ctx.get())) {
            preferredResolution = Resolution.mobile;
        } else {
            preferredResolution = Resolution.byScreenConfiguration();
        }
        final JSONObject json = new JSONObject(playerConfigString);
        final JSONObject files = json.getJSONObject("request").getJSONObject("files");
        String url = null;
        if (files.has("h264")) {
            url = lookForH264(preferredResolution, files.getJSONObject("h264"));
        }
        if ((url == null) && files.has("progressive")) {
            url = lookForProgressive(preferredResolution, files.getJSONArray("progressive"));
        }
        return url;
    }
    
    /**
     * Walks down the smaller chain from the preferred resolution first, and only if nothing
     * matches tries the higher ones from hd downward. For example, with sd preferred and only hd
     * present, the first loop tries sd and mobile, and the second finds hd.
     */
    private static String lookForH264(final Resolution resolution, final JSONObject h264) throws JSONException {
        JSONObject videoProperties = null;
        Resolution preferredResolution = resolution;
        while ((videoProperties == null) && (preferredResolution != null)) {
            videoProperties = h264.optJSONObject(preferredResolution.name());
            preferredResolution = preferredResolution.smaller;
        }
        
        if (videoProperties == null) {
            Resolution higher = Resolution.hd;
            // Stops before reaching the preferred resolution, which the first loop already tried;
            // when hd is preferred this loop does not run.
            while ((videoProperties == null) && (higher != resolution)) {
                videoProperties = h264.optJSONObject(higher.name());
                higher = higher.smaller;
            }
        }

        if (videoProperties != null) {
            return videoProperties.getString("url");
        }
        return null;
    }
    
    /**
     * Maps each height to its URL, so a repeated height keeps the last entry. Entries are ranked
     * by absolute height difference from the preferred resolution; e.g. with sd (480), heights 360
     * and 720 give distances 120 and 240.
     */
    private static String lookForProgressive(final Resolution preferredResolution, final JSONArray progressive) throws JSONException {
        final Map<Integer, String> heightUrls = new HashMap<>();
        final int length = progressive.length();
        for (int i = 0; i < length; i++) {
            final JSONObject videoProperties = progressive.getJSONObject(i);
            heightUrls.put(videoProperties.getInt("height"), videoProperties.getString("url"));
        }
        final List<Map.Entry<Integer, String>> closest = CollectionUtils.findClosest(
                preferredResolution,
                heightUrls.entrySet(),
                (sample, item) -> Math.abs(sample.height - item.getKey()),
                Ordering.natural());
        if (closest.isEmpty()) {
            return null;
        }
        final Map.Entry<Integer, String> videoProperties = closest.get(0);
        return videoProperties.getValue();
    }
    
    /**
     * Uses only the first object of the returned array and tries the large, medium, then small
     * thumbnail keys. It returns null if none is present.
     */
    public static String fetchThumbnailUrl(final String videoId) throws IOException, JSONException {
        final String metaDataString = readString(MessageFormat.format(VIDEO_META_DATA_URL_TEMPLATE, videoId));
        final JSONArray json = new JSONArray(metaDataString);
        final JSONObject object = json.getJSONObject(0);
        MetaDataThumbnailField field = MetaDataThumbnailField.thumbnail_large;
        String thumbnailUrl = null;
        while ((field != null) && (thumbnailUrl == null)) {
            thumbnailUrl = LangUtils.optString(object, field.name());
            field = field.getSmaller();
        }
        return thumbnailUrl;
    }
    
    /**
     * Null arguments are rejected at once, not inside the Single. Any failure reaches the listener
     * as a null result on the main thread, and the returned Disposable cancels the pending
     * callback.
     */
    public static Disposable asyncFetchVideoUrl(final String videoId, final OnResultListener listener) {
        if (videoId == null) {
            throw new NullPointerException();
        } else if (listener == null) {
            throw new NullPointerException();
        } else {
            return Single.fromCallable(() -> fetchVideoUrl(videoId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(listener::onResult, throwable -> listener.onResult(null));
        }
    }
    
    /**
     * Returns everything after the player prefix, including any trailing path or query, e.g. the
     * prefix plus "12345" gives "12345"; null for other URLs.
     */
    public static String parseVideoId(final String url) {
        return isVimeoPlayerUrl(url) ? url.substring((VIMEO_PLAYER_PATH).length()) : null;
    }
    
    public static String makeVimeoPlayerUrl(final String videoId) {
        return VIMEO_PLAYER_PATH + videoId;
    }
    
    public static boolean isVimeoPlayerUrl(final String url) {
        return LangUtils.isNotEmpty(url) && url.startsWith(VIMEO_PLAYER_PATH);
    }
    
    private static String readString(final String url) throws IOException {
        return readString(new URL(url).openStream());
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails; errors raised while
     * closing are swallowed by closeQuietly.
     */
    private static String readString(final InputStream stream) throws IOException {
        try {
            return new String(ByteStreams.toByteArray(stream), "UTF-8");
        } finally {
            Closeables.closeQuietly(stream);
        }
    }
    
    /**
     * Constant names match the JSON keys read by fetchThumbnailUrl, and getSmaller drives its
     * fallback order.
     */
    enum MetaDataThumbnailField {
        thumbnail_small,
        thumbnail_medium,
        thumbnail_large;
        
        MetaDataThumbnailField getLarger() {
            switch (this) {
                case thumbnail_small:
                    return thumbnail_medium;
                case thumbnail_medium:
                    return thumbnail_large;
                case thumbnail_large:
                    return null;
                default:
                    throw new RuntimeException("Enum missed");
            }
        }
        
        MetaDataThumbnailField getSmaller() {
            switch (this) {
                case thumbnail_small:
                    return null;
                case thumbnail_medium:
                    return thumbnail_small;
                case thumbnail_large:
                    return thumbnail_medium;
                default:
                    throw new RuntimeException("Enum missed");
            }
        }
    }
    
    public interface OnResultListener {
        void onResult(final String videoUrl);
    }
    
    /**
     * Each constant links to the next smaller one, and mobile ends the chain with null. The height
     * is used for matching progressive entries.
     */
    private enum Resolution {
        mobile(null, 360),
        sd(mobile, 480),
        hd(sd, 720);

        final Resolution smaller;
        private final int height;

        Resolution(Resolution smaller, int height) {
            this.smaller = smaller;
            this.height = height;
        }

        /**
         * Small screens get mobile, large and extra-large get hd, and normal, undefined or any
         * other size gets sd.
         */
        static Resolution byScreenConfiguration() {
            switch (Ctx.screenSize()) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return mobile;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return sd;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return hd;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return hd;
                case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                default:
                    return sd;
            }
        }
    }
}
