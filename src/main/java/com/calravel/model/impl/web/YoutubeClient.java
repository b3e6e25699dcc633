/*
 * Downloads a JSON feed from the YouTube Data API and turns each entry of its "items" array into a
 * news-feed Segment. parseYouTubeFeed sends each item to the search-result parser or the
 * playlist-item parser. Both build an HTML description with createDescription and pick a thumbnail
 * sized for the screen with getThumbnail. Items without a video ID, and playlist items without
 * thumbnails, are skipped. An I/O or JSON error ends the loop, and the segments built so far are
 * returned.
 */
package com.calravel.model.impl.web;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.Segment;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.OffsetDateTime;

public class YoutubeClient {

    public static ArrayList<Segment> parseYouTubeFeed(final String feedUrl) {
        final ArrayList<Segment> segments = new ArrayList<>();
        try {
            final String feedText;
            feedText = Httpx.getString(feedUrl);
            final JSONObject json = new JSONObject(feedText);
            final JSONArray segmentsArray = json.getJSONArray("items");
            for (int i = 0; i < segmentsArray.length(); i++) {
                final JSONObject item = segmentsArray.getJSONObject(i);
                final Segment segment;
                // An item counts as a search result if its kind says so or if the feed URL itself
                // is a search query, so search feeds work even when items lack "kind".
                if ("youtube#searchResult".equals(LangUtils.optString(item, "kind")) || feedUrl.contains("/search?")) {
                    segment = parseYouTubeSearchItem(item);
                } else {
                    segment = parseYouTubePlaylistItem(item);
                }
                if (segment != null) {
                    segment.setFeedUrl(feedUrl);
                    segments.add(segment);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return segments;
    }

    /**
     * Reads snippet.resourceId.videoId. A missing snippet or resourceId throws and ends the whole
     * feed, while missing thumbnails only skip this item.
     */
    private static Segment parseYouTubePlaylistItem(final JSONObject item) throws JSONException {
        final JSONObject segmentJsn = item.getJSONObject("snippet");

        final JSONObject resourceIdJsn = segmentJsn.getJSONObject("resourceId");
        final String youTubeId = LangUtils.optString(resourceIdJsn, "videoId");
        final JSONObject thumbnailJsn = segmentJsn.optJSONObject("thumbnails");

        if (youTubeId == null || thumbnailJsn == null) {
            return null;
        } else {
            final Segment segment = new Segment();
            segment.setNewsFeed(true);
            segment.setTitle(segmentJsn.getString("title"));
            segment.setSegmentDescription(createDescription(segmentJsn));
            // publishedAt must be ISO-8601 with an offset, for example ending in Z, and is
            // converted to a java.util.Date through its Instant. Search results get no air date.
            final OffsetDateTime updateDate = OffsetDateTime.parse(segmentJsn.getString("publishedAt"));
            segment.setAirDate(DateTimeUtils.toDate(updateDate.toInstant()));
            segment.setVideoUrl("https://www.youtube.com/watch?v=" + youTubeId);
            segment.setImageUrl(getThumbnail(thumbnailJsn));
            return segment;
        }
    }

    /**
     * Puts the description, then the title as a gray uppercase caption, into one small padded
     * block. Escaping happens before newlines become <br/>, so the inserted tags survive: "a\nb<"
     * turns into "a<br/>b&lt;".
     */
    private static String createDescription(JSONObject segmentJsn) throws JSONException {
        final StringBuilder sb = new StringBuilder();
        final String description = segmentJsn.getString("description");
        final String title = segmentJsn.getString("title");
        final boolean descExists = LangUtils.isNotEmpty(description);
        final boolean titleExists = LangUtils.isNotEmpty(title);
        if (descExists || titleExists) {
            sb.append("<div style='padding:0em 1em; font-size:80%'>");
            if (descExists) {
                String descriptionWithReturns = TextUtils.htmlEncode(description).replace("\n", "<br/>");
                sb.append("<p>");
                sb.append(descriptionWithReturns);
                sb.append("</p>");
            }
            if (titleExists) {
                sb.append("<p style='color:gray; text-transform:uppercase; font-family:sans-serif'>");
                sb.append(TextUtils.htmlEncode(title));
                sb.append("</p>");
            }
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * The video ID comes from id.videoId, which search results for channels or playlists lack, so
     * those return null. Here thumbnails is required, and its absence throws and ends the whole
     * feed.
     */
    private static Segment parseYouTubeSearchItem(final JSONObject searchResultJsn) throws JSONException {
        final JSONObject segmentJsn = searchResultJsn.getJSONObject("snippet");
        final JSONObject idsJsn = searchResultJsn.getJSONObject("id");
        final String youTubeId = LangUtils.optString(idsJsn, "videoId");
        if (youTubeId == null) {
            return null;
        } else {
            final Segment segment = new Segment();
            segment.setNewsFeed(true);
            segment.setTitle(segmentJsn.getString("title"));
            segment.setSegmentDescription(createDescription(segmentJsn));
            segment.setVideoUrl("https://www.youtube.com/watch?v=" + youTubeId);
            final JSONObject thumbnailJsn = segmentJsn.getJSONObject("thumbnails");
            segment.setImageUrl(getThumbnail(thumbnailJsn));
            return segment;
        }
    }

    /**
     * Compares the screen size with Configuration's SCREENLAYOUT_SIZE values (small 1, normal 2,
     * large 3, xlarge 4). Large and xlarge take "high", normal takes "medium", and small or
     * undefined (0) takes "default".
     */
    private static String getThumbnail(final JSONObject thumbnailJsn) throws JSONException {
        final String image;
        final int screenSize = Ctx.screenSize();
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            image = thumbnailJsn.getJSONObject("high").getString("url");
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            image = thumbnailJsn.getJSONObject("medium").getString("url");
        } else if (screenSize <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
            image = thumbnailJsn.getJSONObject("default").getString("url");
        } else {
            image = null;
        }
        return image;
    }

}
