/*
 * Recognises YouTube video links and pulls out the video id, both through one case-insensitive
 * regex anchored at the start, whose group 1 captures the id after the watch, embed, v or youtu.be
 * prefix; input is trimmed first so leading spaces do not defeat the anchor.
 */
package com.calravel.player.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Youtube {

    /**
     * youtube.com/watch?v=ID, youtube.com/embed/ID, youtube.com/v/ID and youtu.be/ID.
     */
    private static final Pattern YOUTUBE_URL = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]+)",
            Pattern.CASE_INSENSITIVE);

    private Youtube() {
    }

    public static boolean isYoutubeUrl(String url) {
        return url != null && YOUTUBE_URL.matcher(url.trim()).find();
    }

    /**
     * Returns the video id of a YouTube URL, or null.
     */
    public static String findYoutubeId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = YOUTUBE_URL.matcher(url.trim());
        // The id runs only over letters, digits, underscore and hyphen, so youtu.be/abc-1?t=5
        // yields abc-1.
        return matcher.find() ? matcher.group(1) : null;
    }
}
