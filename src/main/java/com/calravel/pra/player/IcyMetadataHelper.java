/*
 * Turns an ICY "StreamTitle" entry into a song record for one station. The title is split at its
 * first hyphen into artist and track, and each half is trimmed and HTML-entity-decoded. The song
 * is added to the playlist store when either half is non-empty. Other keys leave the record empty,
 * so nothing is stored.
 */
package com.calravel.pra.player;

import android.text.Html;
import android.util.Pair;

import com.google.common.base.Strings;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.utils.LogUtils;
import com.calravel.utils.PlaylistDatasource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyMetadataHelper {
    private static final String TAG = "IcyMetadataHelper";

    private static final String ICY_TAG_STREAM_TITLE = "StreamTitle";

    private final int mStationId;

    public IcyMetadataHelper(int stationId) {
        this.mStationId = stationId;
    }

    /**
     * Static shortcut that builds a one-off helper for the station and handles a single key/value
     * pair.
     */
    public static void searchSongInfo(String key, String value, int stationId) {
        new IcyMetadataHelper(stationId).handleIcyMetadata(key, value);
    }

    public void handleIcyMetadata(String key, String value) {
        SongInfo songInfo = new SongInfo();

        if (ICY_TAG_STREAM_TITLE.equalsIgnoreCase(key)) {
            String streamTitle = Strings.nullToEmpty(value).trim();
            Pair<String, String> pair = parse(streamTitle);
            // programName keeps the raw value, untrimmed and undecoded.
            songInfo.programName = value;
            songInfo.artistName = pair.first;
            songInfo.trackName = pair.second;
        }

        if (LangUtils.isNotEmpty(songInfo.artistName) || LangUtils.isNotEmpty(songInfo.trackName)) {
            PlaylistDatasource.addSong(mStationId, songInfo);
        }
    }

    private static Pair<String, String> parse(String value) {
        LogUtils.v(TAG, "parse() called with: value = [" + value + "]");

        Pair<String, String> pair;

        // The lazy first group stops at the first hyphen, so "Artist - Song - Live" yields "Artist
        // " and " Song - Live", which encode trims to "Artist" and "Song - Live".
        Pattern pattern = Pattern.compile("(.*?)-(.*)");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String artistName = matcher.group(1);
            String trackName = matcher.group(2);

            pair = Pair.create(encode(artistName), encode(trackName));
        } else {
            // Without a hyphen the artist is empty and the whole trimmed title becomes the track,
            // without entity decoding.
            pair = Pair.create("", value);
        }

        LogUtils.v(TAG, "parse() returned: " + pair);
        return pair;
    }

    private static String encode(String s) {
        LogUtils.v(TAG, "encode() called with: s = [" + s + "]");

        // Html.fromHtml turns entities such as "&amp;" into plain characters before storing.
        return Html.fromHtml(Strings.nullToEmpty(s).trim()).toString();
    }
}
