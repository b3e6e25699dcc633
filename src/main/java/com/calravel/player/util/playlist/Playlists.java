/*
 * Resolves a station or playlist URL into a Tracklist. getTracksFromPlaylist downloads the URL and
 * takes the final URL after redirects. It picks a parser from that URL's extension. M3U lines that
 * are URLs are fetched recursively, with their tracks flattened into one list, while PLS files are
 * parsed into numbered entries. M3U8 and anything else become a single unknown track. tracks()
 * wraps the whole resolution in a Single that retries on failure.
 */
package com.calravel.player.util.playlist;

import android.util.Log;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.WillClose;

import okhttp3.Response;

public class Playlists {
    static final String TAG = Playlists.class.getSimpleName();
    
    private static final Pattern M3U_FILEPATH_PATTERN = Pattern.compile("^[^#].*");
    public static final int RETRY_TIMES = 3;
    
    /**
     * retry(RETRY_TIMES) resubscribes up to three more times after an error, so up to four full
     * fetches run.
     */
    public static Single<Tracklist> tracks(final String url) {
        return Single.fromCallable(() -> getTracksFromPlaylist(url))
                .doOnSubscribe(disposable -> Log.d(TAG, "Get track(s)"))
                .doOnError(throwable -> Log.e(TAG, "Can't get track(s)", throwable))
                .retry(RETRY_TIMES);
    }

    public static Tracklist getTracksFromPlaylist(final String url) throws IOException, URISyntaxException, MalformedURLException {
        return getTracksFromPlaylist(url, new HashSet<>());
    }

    /**
     * chain copies parents so sibling M3U branches do not share visited URLs. It holds both the
     * requested and the final URL, which lets parseM3uPlaylist skip a URL already on the current
     * path, so a playlist listing itself does not recurse forever.
     */
    private static Tracklist getTracksFromPlaylist(final String url, final Set<String> parents) throws IOException, URISyntaxException, MalformedURLException {
        final Set<String> chain = new HashSet<>(parents);
        chain.add(url);
        try (final Response response = Httpx.request(url).execute();) {
            Log.d(TAG, "#getTracksFromPlaylist. START");
            // URL after redirects; it decides the media type and is returned as the Tracklist's
            // direct URL.
            final String lastUrl = response.request().url().toString();
            chain.add(lastUrl);
            final MediaType mediaType = MediaType.inferFrom(lastUrl);
            final List<TrackInfo> tracks = new ArrayList<>();
            if (mediaType == MediaType.M3U) {
                tracks.addAll(parseM3uPlaylist(response.body().byteStream(), chain));
            } else if (mediaType == MediaType.PLS) {
                tracks.addAll(parsePlsPlaylist(response.body().byteStream()));
            } else if (mediaType == MediaType.M3U8 || mediaType == MediaType.STREAM) {
                tracks.addAll(createUnknownTrack(lastUrl));
            }
            return new Tracklist(lastUrl, tracks);
        } finally {
            Log.d(TAG, "#getTracksFromPlaylist. STOP");
        }
    }

    /**
     * A length of -1 marks the duration as unknown, the same value PLS entries get from an
     * explicit length of -1.
     */
    private static List<TrackInfo> createUnknownTrack(final String url) throws MalformedURLException {
        return Collections.singletonList(new TrackInfo("Unknown", new URL(url), -1L));
    }
    
    public static List<TrackInfo> parseM3uPlaylist(@WillClose final InputStream stream) throws IOException, URISyntaxException, MalformedURLException {
        return parseM3uPlaylist(stream, new HashSet<>());
    }

    /**
     * The pattern skips empty lines and lines starting with '#'. Only lines URLUtil accepts as
     * URLs are used, so relative paths are dropped. Each URL is fetched, and its tracks are added
     * in place; a direct stream URL therefore contributes one Unknown track.
     */
    private static List<TrackInfo> parseM3uPlaylist(@WillClose final InputStream stream, final Set<String> parents) throws IOException, URISyntaxException, MalformedURLException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        final List<TrackInfo> tracks = new ArrayList<>();
        String line;
        try {
            do {
                line = reader.readLine();
                if ((line == null) || !M3U_FILEPATH_PATTERN.matcher(line).matches()) {
                    // In a do-while, continue jumps to the loop condition, so a null line still
                    // ends the loop.
                    continue;
                }
                Log.d(TAG, "Track: " + line);
                if (URLUtil.isValidUrl(line)) {
                    final String trackUrl = line.trim();
                    if (parents.contains(trackUrl)) {
                        continue;
                    }
                    tracks.addAll(getTracksFromPlaylist(trackUrl, parents).getTracks());
                }
            } while (line != null);
        } finally {
            reader.close();
        }
        return tracks;
    }

    public static List<TrackInfo> parsePlsPlaylist(@WillClose final InputStream stream) throws IOException {
        final PlsPlaylist playlist = PlsPlaylistParser.parse(stream);
        return playlist.toTrackInfoList();
    }
    
    /**
     * Entries are keyed by the number after File, Title or Length. Lines with the same number
     * merge into one item. SparseArray keeps keys sorted, so tracks come out in ascending entry
     * number whatever the file order.
     */
    static class PlsPlaylist {
        private final SparseArray<PlsItem> mMap = new SparseArray<>();
        
        void file(final Integer n, final String file) {
            if (n == null) {
                return;
            }
            get(n).file = file;
        }
        
        void title(final Integer n, final String title) {
            if (n == null) {
                return;
            }
            get(n).title = title;
        }
        
        /**
         * An unparsable length arrives as null and is ignored, leaving the item's current value.
         */
        void length(final Integer n, final Integer length) {
            if (n == null) {
                return;
            }
            if (length == null) {
                return;
            }
            get(n).length = length;
        }
        
        private PlsItem get(final int id) {
            PlsItem item = mMap.get(id);
            if (item == null) {
                item = new PlsItem();
                mMap.put(id, item);
            }
            return item;
        }
        
        /**
         * Items without a file are skipped. A file that is not a valid URL is dropped, with its
         * stack trace printed, instead of failing the whole list.
         */
        List<TrackInfo> toTrackInfoList() {
            final int size = mMap.size();
            final List<TrackInfo> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                final PlsItem item = mMap.valueAt(i);
                if (item != null && LangUtils.isNotEmpty(item.file)) {
                    try {
                        result.add(toTrackInfo(item));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * An explicit length of -1 becomes -1L; other lengths are multiplied by 1000, e.g. 245
         * becomes 245000.
         */
        private static TrackInfo toTrackInfo(PlsItem item) throws MalformedURLException {
            return new TrackInfo(item.title, new URL(item.file), item.length == PlsItem.UNDEFINED
                    ? -1L : item.length * 1000L);
        }

        public static class PlsItem {
            public static final int UNDEFINED = -1;

            public String file;
            public String title;
            public int length;
        }
    }
    
    private static class PlsPlaylistParser {
        static PlsPlaylist parse(@WillClose final InputStream stream) throws IOException {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            final Pattern linePattern = Pattern.compile("(File|Title|Length|NumberOfEntries)(\\d*)\\s*=\\s*(.*)");
            final PlsPlaylist playlist = new PlsPlaylist();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    final Matcher matcher = linePattern.matcher(line.trim());
                    if (!matcher.find()) {
                        continue;
                    }
                    final String command = matcher.group(1);
                    final Integer n = LangUtils.parseIntegerQuietly(matcher.group(2));
                    final String value = LangUtils.check(matcher.group(3), "");
                    switch (command) {
                        case "File":
                            playlist.file(n, value);
                            break;
                        case "Title":
                            playlist.title(n, value);
                            break;
                        case "Length":
                            playlist.length(n, LangUtils.parseIntegerQuietly(value.trim()));
                            break;
                        // NumberOfEntries is matched but ignored; the count comes from the
                        // numbered entries themselves.
                        case "NumberOfEntries":
                        default:
                            break;
                    }
                }
            } finally {
                reader.close();
            }
            return playlist;
        }
    }
    
    private enum MediaType {
        M3U,
        M3U8,
        PLS,
        STREAM;
        
        static MediaType inferFrom(final String address) {
            final String url = dropParameters(address).toLowerCase();
            if (url.endsWith("m3u")) {
                return M3U;
            } else if (url.endsWith("m3u8")) {
                return M3U8;
            } else if (url.endsWith("pls")) {
                return PLS;
            } else {
                return STREAM;
            }
        }
        
        private static String dropParameters(final String source) {
            final int start = source.indexOf('?');
            // A '?' at index 0 is not treated as a query start, so such a string is kept whole.
            return (start > 0) ? source.substring(0, start) : source;
        }
    }
}
