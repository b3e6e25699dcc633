/*
 * Loads posts from a Graph-style feed endpoint behind the app's backend URL and turns them into
 * news-feed Segments. getSegments either uses its argument as the feed URL, or, when the argument
 * contains "id=", fetches an app access token and builds the URL from EP_FEED. requestFacebookFeed
 * downloads the JSON and maps it with Gson onto Response and Post. It then converts each post
 * through postToSegment and createDescription. Network and parse errors are printed and give an
 * empty token or an empty list instead of an exception.
 */
package com.calravel.model.impl.web;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.Segment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {

    private static final String API_VERSION = "3.0";

    /**
     * True on Lollipop and later. Segments then get a blank URL, and the description gets the link
     * block from SegmentDetailsActivity appended.
     */
    private static final boolean HACK_FOR_VIDEO_ICON = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static final String API_URL = com.calravel.BuildConfig.BACKEND_URL + "/graph/";
    private static final String BASE_URL = API_URL + "v" + API_VERSION + "/";
    private static final String EP_ACCESS_TOKEN = BASE_URL + "oauth/access_token?grant_type=client_credentials&client_id=%s&client_secret=%s";
    /**
     * The first %s takes the page ID and the second takes the access token.
     */
    private static final String EP_FEED = BASE_URL +
            "%s/feed?fields=full_picture,from,message,link,source,name,description,caption,status_type,updated_time" +
                    "&access_token=%s";
    private static final String EP_PICTURE = BASE_URL + "%s/picture?redirect=true&access_token=%s";

    public static ArrayList<Segment> getSegments(String feed) {
        // Everything after the first "id=" becomes the page ID, so a feed string ending in
        // "page?id=12345" gives "12345". Any later parameters would stay in it too.
        int idxStore = feed.indexOf("id=");
        if (idxStore > -1) {
            final String storeId = feed.substring(idxStore + 3);
            // A failed token request returns "", which still goes into the URL.
            final String accessToken = requestAccessToken();
            feed = String.format(FacebookClient.EP_FEED, storeId, accessToken);
        }
        return FacebookClient.requestFacebookFeed(feed);
    }

    /**
     * Reads the client ID and secret from string resources and returns the "access_token" field of
     * the response. An IllegalArgumentException, an I/O error, or a missing or malformed JSON
     * field prints the trace and returns "".
     */
    public static String requestAccessToken() {
        final String clientId = App.ctx().getResources().getString(R.string.facebookGraphId);
        final String clientSecret = App.ctx().getResources().getString(R.string.facebookGraphSecret);
        try {
            final String url = String.format(FacebookClient.EP_ACCESS_TOKEN, clientId, clientSecret);
            final String response = Httpx.getString(url);
            final JSONObject obj = new JSONObject(response);
            return obj.getString("access_token");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static class Response {

        Post[] data;

    }

    public static ArrayList<Segment> requestFacebookFeed(String feedUrl) {
        Segment segment;
        ArrayList<Segment> posts = new ArrayList<>();
        try {
            final String responseString = Httpx.getString(feedUrl);
            // The pattern's Z matches offsets written without a colon, such as +0000, in
            // updated_time.
            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            Response response = gson.fromJson(responseString, Response.class);
            // An empty body makes Gson return null, and a body without "data" leaves the array
            // null; both give zero posts.
            int count = response == null || response.data == null ? 0 : response.data.length;
            for (int i = 0; i < count; ++i) {
                segment = postToSegment(response.data[i]).orNull();
                if (segment != null) {
                    // The ID is the post's index in the response, so dropped posts leave gaps. If
                    // post 1 is a wall post, the kept IDs are 0 and 2.
                    segment.setId(i);
                    segment.setNewsFeed(true);
                    segment.setDisplayMethod(Segment.DisplayMethod.IN_APP_DESCRIPTION);
                    posts.add(segment);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return posts;
    }

    /**
     * Wall posts yield absent. Any other post becomes a segment whose GUID and feed URL are the
     * post link. Its title is the name, else the message cut by truncate, else "".
     */
    private static Optional<Segment> postToSegment(Post post) {
        if (post.status_type == StatusType.wall_post) {
            return Optional.absent();
        }
        final Segment s = new Segment();
        s.setGuid(post.link);
        s.setUrl(HACK_FOR_VIDEO_ICON ? "" : post.link);
        s.setFeedUrl(post.link);
        // from starts as Profile.EMPTY, so a post with no "from" object adds a null author instead
        // of failing.
        s.addAuthor(post.from.name);
        s.setAirDate(post.updated_time);
        s.setVideoUrl(post.source);
        s.setImageUrl(post.full_picture);
        String desc = createDescription(post);
        if (HACK_FOR_VIDEO_ICON) {
            String router = SegmentDetailsActivity.linkBlock(post.link).orElse("");
            desc += router;
        }
        s.setSegmentDescription(desc);
        final String title;
        if (LangUtils.isNotEmpty(post.name)) {
            title = post.name;
        } else if (LangUtils.isNotEmpty(post.message)) {
            final int maxLength = 40;
            title = truncate(post.message, maxLength);
        } else {
            title = "";
        }
        s.setTitle(title);
        return Optional.of(s);
    }

    /**
     * Builds HTML with the message in its own paragraph, then a smaller padded block holding the
     * description and a gray uppercase caption. Every text is HTML-escaped, and a post with none
     * of them gives "".
     */
    private static String createDescription(Post post) {
        final StringBuilder sb = new StringBuilder();
        if (LangUtils.isNotEmpty(post.message)) {
            sb.append("<p>");
            sb.append(TextUtils.htmlEncode(post.message));
            sb.append("</p>");
        }
        final boolean descEmpty = !LangUtils.isNotEmpty(post.description);
        final boolean captionEmpty = !LangUtils.isNotEmpty(post.caption);
        if (!descEmpty || !captionEmpty) {
            sb.append("<div style='padding:0em 1em; font-size:80%'>");
            if (!descEmpty) {
                sb.append("<p>");
                sb.append(TextUtils.htmlEncode(post.description));
                sb.append("</p>");
            }
            if (!captionEmpty) {
                sb.append("<p style='color:gray; text-transform:uppercase; font-family:sans-serif'>");
                sb.append(TextUtils.htmlEncode(post.caption));
                sb.append("</p>");
            }
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * Cuts at the first space at or after maxLength and appends "...". With 40, a message whose
     * first space from index 40 is at 43 keeps 43 characters. With no such space, the text is
     * returned whole.
     */
    private static String truncate(final String str, final int maxLength) {
        int whiteSpaceIndex = str.indexOf(" ", maxLength);
        if (whiteSpaceIndex > 0) {
            final int length = whiteSpaceIndex;
            return str.substring(0, length) + "...";
        } else {
            return str;
        }
    }

    static class Profile {
        String name;
        static final Profile EMPTY = new Profile();
    }

    public static class Post {
        PostType type;
        String full_picture;
        String link;
        String story;
        String object_id;
        Profile from = Profile.EMPTY;
        String message;
        String name;
        String description;
        String caption;
        StatusType status_type;
        Date updated_time;
        String source;
    }

    /**
     * The constant names match the JSON strings, so Gson maps status_type directly and leaves an
     * unrecognised value as null.
     */
    enum StatusType {mobile_status_update, created_note, added_photos, added_video, shared_story, created_group, created_event, wall_post, app_created_story, published_story, tagged_in_photo, approved_friend}

    enum PostType {link, status, photo, video, offer}
}
