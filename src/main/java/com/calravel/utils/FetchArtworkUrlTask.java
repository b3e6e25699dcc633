/*
 * Fills in a song's artwork URL, either as an AsyncTask whose result goes to a
 * PlaylistParserListener or directly through the static searchForImage. A URL the song already has
 * is kept, with one host's thumbnail path rewritten to its full-size path. Otherwise the first
 * thumbnail overlay of the station's "Playlist" layout either wins outright (forceOverride) or
 * serves as the fallback. The search tries a small process-wide memory cache, then a database
 * cache, then backend search requests for several term combinations, and writes a network hit back
 * into both caches. searchForImage blocks on I/O and mutates the SongInfo it is given.
 */
package com.calravel.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.net.UrlEscapers;
import com.calravel.App;
import com.calravel.pra.app.cache.CacheRecord;
import com.calravel.pra.app.cache.CacheRecordDao;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.ElementOverlay;
import com.calravel.rbm.data.Station;
import com.calravel.service.PlaylistParserListener;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.annimon.stream.Optional.of;
import static com.annimon.stream.Optional.ofNullable;
import static com.calravel.commons.connection.http.Httpx.getStringQuietly;
import static com.calravel.commons.lang.LangUtils.isEmpty;
import static com.calravel.commons.lang.LangUtils.isNotEmpty;
import static com.calravel.model.StationLayouts.selectForConfiguration;
import static java.lang.String.format;
import static java.util.Collections.synchronizedMap;

public class FetchArtworkUrlTask extends AsyncTask<SongInfo, Void, SongInfo> {

    private static final String TAG = FetchArtworkUrlTask.class.getSimpleName();

    private static final int CACHE_SIZE = 10;
    /**
     * Keyed by the cleaned search terms; the value's presence means "known" and its content is the
     * URL, so an empty Optional records a known miss. The map is bounded by clearing it whole once
     * it reaches CACHE_SIZE entries, not by evicting single entries.
     */
    private static final Map<CacheKey, Optional<String>> CACHE_MEM = synchronizedMap(new LinkedHashMap<>(CACHE_SIZE));
    /**
     * Filled with the URL-escaped search term; limit=1 because only the first result's artwork is
     * read.
     */
    private static final String ITUNES_SEARCH_TMPL = com.calravel.BuildConfig.BACKEND_URL + "/search?media=music&term=%s&limit=1";
    private final Station mStation;
    private final PlaylistParserListener mListener;

    public FetchArtworkUrlTask(Station station, PlaylistParserListener listener) {
        mStation = station;
        mListener = listener;
    }

    @Override
    protected SongInfo doInBackground(SongInfo... songInfos) {
        // Only the first argument is processed; the returned SongInfo reaches onPostExecute on the
        // main thread.
        return searchForImage(songInfos[0], mStation);
    }

    public static SongInfo searchForImage(final SongInfo songInfo, Station station) {
        // An existing URL skips both the overlay and the search.
        if (isNotEmpty(songInfo.thumbnailUrl)) {
            return fixArkivUrl(songInfo);
        }
        // Takes the first layout of type "Playlist" among those selectForConfiguration returns,
        // then that layout's first thumbnail overlay; eo is empty if either is missing.
        Optional<ElementOverlay> eo = Stream.of(selectForConfiguration(station.getStationLayouts(), App.ctx()))
                .filter(layout -> "Playlist".equals(layout.getLayoutType()))
                .findFirst()
                .map(layout -> Stream.of(layout.getElementOverlays()))
                .orElse(Stream.empty())
                .filter(ElementOverlay::isTypeThumbnail)
                .findFirst();

        Optional<String> local = eo.map(elementOverlay -> elementOverlay.value);
        // With forceOverride the overlay value is used as is and no search runs; otherwise a
        // search result wins and the overlay value is the fallback, so a miss on every source with
        // an overlay present yields the overlay's value.
        songInfo.thumbnailUrl = (eo.mapToBoolean(elementOverlay -> elementOverlay.forceOverride).orElse(false)
                ? local
                : searchArtworkUrl(songInfo).or(() -> local))
                .orElse(null);

        return songInfo;
    }

    private static SongInfo fixArkivUrl(SongInfo songInfo) {
        // Only URLs on this host, under either scheme, are rewritten by swapping "/thumb/" for
        // "/full/"; all other URLs are returned untouched.
        if (songInfo.thumbnailUrl.startsWith("http://www.arkivmusic.com") ||
                songInfo.thumbnailUrl.startsWith("https://www.arkivmusic.com")) {
            songInfo.thumbnailUrl = songInfo.thumbnailUrl.replace("/thumb/", "/full/");
        }
        return songInfo;
    }

    @Override
    protected void onPostExecute(SongInfo songInfo) {
        mListener.onParseFinished(songInfo);
        super.onPostExecute(songInfo);
    }

    /**
     * Each supplier returns Optional<Optional<String>>: the outer level says whether that source
     * answered, the inner one holds the URL, so a cached "no artwork" ends the chain without a
     * network call. Terms are cleaned first, so the cache key and the queries match regardless of
     * spacing.
     */
    private static Optional<String> searchArtworkUrl(final SongInfo sgi) {
        String artistName = cleanTerm(sgi.artistName);
        String trackName = cleanTerm(sgi.trackName);
        String collectionName = cleanTerm(sgi.collectionName);
        String composerName = cleanTerm(sgi.composerName);
        String conductor = cleanTerm(sgi.conductor);
        final CacheKey cacheKey = CacheKey.from(artistName, trackName, collectionName, composerName, conductor);
        final Supplier<Optional<Optional<String>>> memCache = () -> ofNullable(CACHE_MEM.get(cacheKey))
                .executeIfPresent(o -> {});
        final Consumer<Optional<String>> memCacheStore = (o) -> {
            synchronized (CACHE_MEM) {
                // Locks the map itself, the same lock synchronizedMap uses, so the size check,
                // clear and put happen as one step.
                if (CACHE_MEM.size() >= CACHE_SIZE) {
                    CACHE_MEM.clear();
                }
                CACHE_MEM.put(cacheKey, o);
            }
        };
        final Supplier<Optional<Optional<String>>> dbCache = () -> {
            // Database records are keyed only by the decimal string of the key's hash; the first
            // match is used, and a null stored value becomes a known miss that is also copied into
            // memory.
            final List<CacheRecord> records = cacheDb().findByKey(String.valueOf(cacheKey.hashCode));
            return records.isEmpty()
                    ? Optional.empty()
                    : of(ofNullable(records.get(0).getValue()))
                            .executeIfPresent(o -> {})
                            .executeIfPresent(memCacheStore);
        };
        // A hit without a URL is stored as null, which is how dbCache reads a miss back.
        final Consumer<Optional<String>> dbCacheStore = o -> cacheDb()
                .insert(CacheRecord.create(String.valueOf(cacheKey.hashCode), o.orElse(null)));
        // Rows are tried in this order; a row with any empty element is dropped, the rest are
        // joined with spaces and de-duplicated, and lookups run lazily until one returns a URL.
        // For example, with artist "A", track "T" and only conductor "C" set, rows 1 and 3 both
        // give "A T C", so that term is queried once. Only a network hit is stored; a total miss
        // is not cached.
        final Supplier<Optional<Optional<String>>> networkLookup = () -> Stream.<String[]>of(
                new String[]{artistName,    trackName,      join(composerName, conductor, collectionName)},
                new String[]{artistName,    trackName,      composerName},
                new String[]{artistName,    trackName,      conductor},
                new String[]{artistName,    trackName,      collectionName},
                new String[]{composerName,  trackName,      join(artistName, conductor, collectionName)},
                new String[]{composerName,  trackName,      artistName},
                new String[]{composerName,  trackName,      conductor},
                new String[]{composerName,  trackName,      collectionName},
                new String[]{artistName,    trackName},
                new String[]{composerName,  join(artistName, conductor, collectionName)},
                new String[]{composerName,  artistName},
                new String[]{composerName,  conductor},
                new String[]{composerName,  collectionName},
                new String[]{composerName,  trackName})
                .filter(FetchArtworkUrlTask::isValid)
                .map(FetchArtworkUrlTask::join)
                .distinct()
                .map(FetchArtworkUrlTask::tryLookup)
                .filter(Optional::isPresent)
                .findFirst()
                .executeIfPresent(o -> {})
                .executeIfPresent(memCacheStore)
                .executeIfPresent(dbCacheStore)
                .executeIfAbsent(() -> Log.w(TAG, "Failed to load from network"));

        // Memory cache first, then the database, then the network
        return Stream
                .<Supplier<Optional<Optional<String>>>>of(memCache, dbCache, networkLookup)
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .findFirst()
                .flatMap(Optional::get);
    }

    private static CacheRecordDao cacheDb() {
        return App.ctx().cacheDb().keyValueDao();
    }

    /**
     * Nulls are skipped and the result is cleaned again, so join(null, "C", null) gives "C" and
     * all nulls give an empty string that isValid rejects.
     */
    private static String join(String... args) {
        return cleanTerm(Joiner.on(' ').skipNulls().join(args));
    }

    private static String cleanTerm(CharSequence term) {
        // Trims both ends and turns each whitespace run into one space, e.g. "  The   Band "
        // becomes "The Band"; null stays null.
        return term == null ? null : CharMatcher.whitespace().trimAndCollapseFrom(term, ' ');
    }

    /**
     * True only when the array has elements and none of them is null or empty.
     */
    private static boolean isValid(String[] args) {
        if (isEmpty(args)) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (isEmpty(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Optional<String> tryLookup(String term) {
        // The form-parameter escaper encodes spaces as '+'; an empty response is treated by
        // getAlbumArt as no artwork.
        String jsonResponse = getStringQuietly(format(ITUNES_SEARCH_TMPL, UrlEscapers.urlFormParameterEscaper().escape(term)));
        // The "100x100" size token in the returned URL is rewritten to "500x500" to request the
        // larger image.
        return ofNullable(getAlbumArt(jsonResponse))
                .map(artUrl -> artUrl.replace("100x100", "500x500"));
    }

    private static String getAlbumArt(String jsonResponse) {
        if (isEmpty(jsonResponse)) return null;
        try {
            JSONObject mainJsonObj = new JSONObject(jsonResponse);
            // Null comes back for zero results, malformed JSON or a missing key, since each of
            // these either skips this branch or throws JSONException.
            if (mainJsonObj.getInt("resultCount") > 0) {
                return mainJsonObj.getJSONArray("results")
                        .getJSONObject(0)
                        .getString("artworkUrl100");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Equality compares the term arrays element by element, nulls included, and the hash is
     * computed once at construction, so the array must not change after a key is built or map
     * lookups would miss.
     */
    private static final class CacheKey {
        final int hashCode;
        final String[] args;

        private CacheKey(String... args) {
            this.args = args;
            this.hashCode = Arrays.hashCode(args);
        }

        static CacheKey from(String... args) {
            return new CacheKey(args);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj || obj instanceof CacheKey && Arrays.equals(this.args, ((CacheKey) obj).args);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
