/*
 * Keeps an in-memory playlist and a last-update record per source and takes new now-playing songs
 * through addSong. addSong drops songs with nothing to show and ignores a repeat of the most
 * recent one. It runs the artwork search on the io scheduler, then on the main thread updates the
 * playlist head, records the song with the time, broadcasts locally and refreshes the notification
 * for the active station. Stations showing ICY metadata are keyed by their default stream URL,
 * others by their id as a string, and reads create an empty playlist on demand.
 */
package com.calravel.utils;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;

import static com.annimon.stream.Optional.ofNullable;
import static com.calravel.App.getAudioService;
import static com.calravel.App.keys;
import static com.calravel.commons.lang.LangUtils.isNotEmpty;
import static com.calravel.rbm.data.NpDataFormat.ICY_METADATA;
import static com.calravel.rbm.impl.TimeUtils.minutes;
import static io.reactivex.android.schedulers.AndroidSchedulers.mainThread;

public class PlaylistDatasource {

    /**
     * Receivers read EXTRA_RECIPIENT: SONG when addSong judged the song changed, NOT_SONG when
     * only non-song details of the same song changed.
     */
    public static final String UPDATE_PLAYLIST_BROADCAST = "com.calravel.updateplaylistbroadcast";
    public static final String EXTRA_RECIPIENT = keys.extra("recipient");
    public static final int SONG = 1;
    public static final int NOT_SONG = 2;

    static final String TAG = PlaylistDatasource.class.getSimpleName();
    /**
     * A span in milliseconds, added with plusMillis below.
     */
    private static final long PLAYLIST_SONG_DATA_ACTUAL_TIME = minutes(15);

    /**
     * Keyed by the string from source(); an ICY station without a default stream gives a null key,
     * which HashMap accepts.
     */
    private static final Map<String,Deque<SongInfo>> sPlaylists = new HashMap<>();
    private static final Map<String,Tuple2<Instant, SongInfo>> sPlaylistLastUpdate = new HashMap<>();

    public static Optional<Tuple2<Instant, SongInfo>> getPlaylistLastUpdate(int stationId) {
        return ofNullable(sPlaylistLastUpdate.get(source(stationId)));
    }

    /**
     * True only if the source was last updated within 15 minutes: updated 10 minutes ago gives
     * true, 16 minutes ago false, and no record at all gives false.
     */
    public static boolean isPlaylistSongDataActual(int stationId) {
        return getPlaylistLastUpdate(stationId)
                .map(Tuple2::get1)
                .mapToBoolean(instant -> instant.plusMillis(PLAYLIST_SONG_DATA_ACTUAL_TIME).isAfter(Instant.now()))
                .orElse(false);
    }

    public static Deque<SongInfo> getPlaylist(int stationId) {
        return getPlaylist(source(stationId));
    }
    public static Deque<SongInfo> getPlaylist(String source) {
        Deque<SongInfo> songs = sPlaylists.get(source);
        // A missing playlist is created and registered, so changes made to the returned deque are
        // kept.
        return songs != null ? songs : createPlaylist(source);
    }
    private static String source(int stationId) {
        // getStation's result is used without a null check, so the id must be known to the model.
        Station s = App.ctx().model().getStation(stationId);
        if (s.getDisplayLiveStreamFormat() == ICY_METADATA) {
            return Optional.ofNullable(s.getDefaultStream())
                    .map(Stream::getUrl)
                    .orElse(null);
        } else {
            return String.valueOf(stationId);
        }
    }
    private static Deque<SongInfo> createPlaylist(String source) {
        Deque<SongInfo> songs = new LinkedList<>();
        sPlaylists.put(source, songs);
        return songs;
    }

    public static SongInfo getMostRecentSong(int stationId) {
        return getMostRecentSong(source(stationId));
    }
    public static SongInfo getMostRecentSong(String source) {
        // Returns the song from the last update, which is null after an update that had no
        // showable song.
        return Optional.ofNullable(sPlaylistLastUpdate.get(source))
                .map(Tuple2::get2)
                .orElse(null);
    }

    /**
     * Leaves out entries that have nothing to show in a playlist, such as songs with only program
     * fields.
     */
    public static List<SongInfo> getPlaylistForPlaylist(int stationId) {
        return com.annimon.stream.Stream.of(getPlaylist(stationId))
                .filter(PlaylistDatasource::isValidToShowInPlaylist)
                .toList();
    }

    public static void addSong(final int stationId, SongInfo song0) {
        String source           = source(stationId);
        // A song with neither playlist nor audio-panel fields is treated as null, meaning nothing
        // is playing.
        SongInfo song           = isValidToUpdate(song0) ? song0 : null;
        SongInfo mostRecent     = getMostRecentSong(source);
        // An identical repeat, including null after null, does nothing at all; not even the update
        // time moves.
        boolean boeMatching     = Objects.equals(song, mostRecent);
        // songChanged is true when either side is null or the song fields differ; false means only
        // the rest of SongInfo changed, e.g. the program name, so the head entry is replaced
        // instead of a new one being added.
        boolean songChanged     = !boeMatching && (song == null || mostRecent == null || !song.equalsSongPart(mostRecent));

        if (!boeMatching) {
            Completable
                    .fromAction(() -> {
                        // The search runs only for a new song and fills or rewrites the song's
                        // thumbnailUrl in place before the song is published below.
                        if (songChanged && song != null) {
                            FetchArtworkUrlTask.searchForImage(song, App.ctx().model().getStation(stationId));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(mainThread())
                    .subscribe(
                            new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onComplete() {
                                    onTerminate();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // An error is handled like completion, so the playlist and
                                    // notification are still updated, only without artwork.
                                    onTerminate();
                                }

                                // Runs on the main thread via observeOn, which is where addSong
                                // writes to both maps.
                                private void onTerminate() {
                                    if (song != null) {
                                        if (songChanged) {
                                            getPlaylist(source).addFirst(song);
                                        } else {
                                            // Replaces the head rather than stacking two entries
                                            // for one song.
                                            getPlaylist(source).pollFirst();
                                            getPlaylist(source).addFirst(song);
                                        }
                                    }
                                    // Recorded even when the song is null, so getMostRecentSong
                                    // returns null afterwards.
                                    sPlaylistLastUpdate.put(source, Tuple.of(Instant.now(), song));
                                    sendBroadcast(songChanged);
                                    updateNotification(stationId, song);
                                }
                            }
                    );
        }
    }

    private static boolean isValidToUpdate(SongInfo song) {
        return isValidToShowInPlaylist(song) || isValidToShowInAudioPanel(song);
    }

    /**
     * Any single non-empty listed field is enough; program fields alone do not qualify.
     */
    public static boolean isValidToShowInPlaylist(SongInfo song) {
        return song != null && (
                isNotEmpty(song.artistName)         ||
                isNotEmpty(song.composerName)       ||
                isNotEmpty(song.ensembles)          ||
                isNotEmpty(song.conductor)          ||
                isNotEmpty(song.trackName));
    }

    public static boolean isValidToShowInAudioPanel(SongInfo song) {
        return song != null && (
                isNotEmpty(song.programName)    ||
                isNotEmpty(song.programPeriod));
    }

    private static void updateNotification(int stationId, SongInfo song) {
        // Only touches the notification for the station currently loaded and paused or playing;
        // the state is checked first since no station is loaded while stopped.
        if ((getAudioService().isPaused() || getAudioService().isPlaying()) &&
                getAudioService().getStation().getId() == stationId) {

            Log.d("NotificationHelper", "PlaylistDatasource, station Id = " + stationId);
            // Song fields reach update as they are, except a null thumbnail, which becomes an
            // empty string; a null song clears the texts and passes null as the playing flag.
            if (song != null) {
                App.ctx()
                        .notification()
                        .update(
                            song.trackName,
                            song.artistName,
                            Strings.nullToEmpty(song.thumbnailUrl),
                            getAudioService().isPlaying());
            } else {
                App.ctx().notification().update("", "", "", null);
            }
        }
    }

    public static void sendBroadcast(boolean songChanged) {
        Intent intent = new Intent()
                .setAction(UPDATE_PLAYLIST_BROADCAST)
                .putExtra(EXTRA_RECIPIENT, songChanged ? SONG : NOT_SONG);
        // Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
        LocalBroadcastManager.getInstance(App.ctx()).sendBroadcast(intent);
    }

}
