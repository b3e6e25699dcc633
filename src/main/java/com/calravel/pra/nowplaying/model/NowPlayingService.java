/*
 * Keeps the now-playing program title and the latest playlist song as LiveData for the UI. They
 * are refreshed by a five-second timer, by player callbacks and, when the program panel is
 * enabled, by a local playlist broadcast. The timer runs on its own thread but posts each tick to
 * the main looper, where updateNowPlayingTextAsync takes the title from the on-demand segment, the
 * playlist or the program schedule. Titles are cached per station id in mCache, which the main
 * thread and AsyncTask workers share under its own lock. Two forever-observers react to each title
 * change: one rebroadcasts the playlist and one refreshes the playback notification.
 * onAudioServiceCreated hooks the player callbacks and starts the timer, so it must be called once
 * the player exists.
 */
package com.calravel.pra.nowplaying.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.annimon.stream.Optional;
import com.google.common.base.Objects;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.NpDataFormat;
import com.calravel.rbm.data.ProgramSchedule;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.service.ProgramDataProvider;
import com.calravel.utils.PlaylistDatasource;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingService {

    private static final String TAG = "NowPlayingService";
    /**
     * Passed as both the initial delay and the period to Timer.schedule, which takes milliseconds,
     * so the first refresh comes one interval after startTimer.
     */
    private static final long UPDATE_INTERVAL_MILLIS = TimeUtils.seconds(5);


    /**
     * Both observers are attached with observeForever in the constructor, so this LiveData stays
     * active for the service's lifetime; the overrides only log the transitions.
     */
    public final MutableLiveData<String> programName = new MutableLiveData<String>() {
        @Override
        protected void onActive() {
            Log.d(TAG, "onActive");
        }

        @Override
        protected void onInactive() {
            Log.d(TAG, "onInactive");
        }
    };

    /**
     * Holds the last title per station id, null included. Every access locks on the array itself,
     * because loadCurrentProgramAndGetTitle writes it from AsyncTask worker threads while the main
     * thread reads it.
     */
    SparseArray<String> mCache = new SparseArray<>();

    public final MutableLiveData<SongInfo> currentSong = new MutableLiveData<>();

    /**
     * Volatile because it is assigned on a background thread. It is reset to null when the
     * schedule lookup fails or finds nothing.
     */
    public volatile ProgramSchedule currentLiveProgram;
    private Timer mTimer;

    public NowPlayingService(BaseApp app) {
        programName.observeForever(new SmallListUpdater());
        programName.observeForever(new NotificationUpdater());

        // The receiver is registered only in program-panel mode. In live mode a null song clears
        // the title to an empty string; outside live mode only currentSong changes, and only when
        // a song exists.
        if (isProgramPanelEnabled()) {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Station station = App.getAudioService().getStation();
                    boolean playerIsPlaying = App.getAudioService().isLiveMode();
                    if(station == null){
                        Log.d(TAG, "Station is null, skipping update Now Playing from Playlist");
                        return;
                    }
                    SongInfo songInfo = PlaylistDatasource.getMostRecentSong(station.getId());
                    if (songInfo == null) {
                        if(playerIsPlaying) programName.setValue("");
                    } else {
                        currentSong.setValue(songInfo);
                        if(playerIsPlaying)programName.setValue(songInfo.programName);
                    }
                }
            };
            App.ctx().registerLocalReceiver(receiver, "com.calravel.updateplaylistbroadcast");
        }
    }

    public void startTimer(){
        // Timer ticks arrive on the timer thread, while MutableLiveData.setValue must run on the
        // main thread, so each tick is posted through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Cancels any earlier timer, so repeated calls never leave two schedules running.
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> updateNowPlayingTextAsync());
            }
        }, UPDATE_INTERVAL_MILLIS, UPDATE_INTERVAL_MILLIS);
    }

    /**
     * A cancelled Timer cannot schedule again, which is why startTimer always builds a new one.
     */
    public void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
        }
    }

    public static Optional<SongInfo> getPlayingSong() {
        Station station = App.getAudioService().getStation();
        if (station == null) {
            return Optional.empty();
        }

        return getMostRecentSong(station);
    }

    public static Optional<SongInfo> getMostRecentSong(Station station) {
        int stationId = station.getId();
        NpDataFormat displayFormat = station.getDisplayLiveStreamFormat();
        // For ICY or snapshot formats a song is returned only while the playlist data is current.
        // Other formats return whatever the playlist holds, or empty when it holds nothing.
        boolean ok = displayFormat == NpDataFormat.ICY_METADATA || displayFormat != null && displayFormat.isSnapshot();
        if (ok && !PlaylistDatasource.isPlaylistSongDataActual(stationId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(PlaylistDatasource.getMostRecentSong(stationId));
    }

    public static boolean isProgramPanelEnabled() {
        return Ctx.resBool(R.bool.useLiveStreamForNowPlaying);
    }

    public static boolean isScheduleViewShowing() {
        return !isProgramPanelEnabled();
    }

    public void updateNowPlayingTextAsync() {
        if (App.getAudioService().isOnDemandMode()) {
            final Segment segment = App.getAudioService().getSegment();
            if (segment != null) {
                programName.setValue(segment.getTitle());
            }
        } else {
            final Station station = identifyLiveStation();
            // In panel mode the title comes from the playlist rather than the schedule, so it is
            // loaded synchronously on the main thread.
            if (isProgramPanelEnabled()) {
                programName.setValue(loadCurrentProgramAndGetTitle(station));
            } else {
                // The cached title, or "..." when there is none, is shown at once, and the
                // background load replaces it only if the result differs. Example: cache "Jazz
                // Hour" and result "Jazz Hour" gives one update; no cache and a null result leaves
                // "..." because Objects.equal(null, null) is true.
                String cache = station == null ? null : getCachedTitle(station.getId());
                programName.setValue(cache == null ? "..." : cache);
                final String cached = cache;
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return loadCurrentProgramAndGetTitle(station);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if (!Objects.equal(cached, s)) programName.setValue(s);
                    }
                }.execute();
            }
        }
    }

    public static Station identifyLiveStation() {
        Player audioService = App.getAudioService();
        // Prefers the station the player is actually playing when it is live and started;
        // otherwise it falls back to the selected station.
        return audioService.isLiveMode() && audioService.isStarted() && audioService.getCurrentlyPlayingStation() != null ?
                audioService.getCurrentlyPlayingStation() :
                audioService.getStation();
    }

    @Nullable
    String loadCurrentProgramAndGetTitle(@Nullable Station station) {
        String title = null;
        if (station == null) {
            return null;
        }
        // Exceptions from the schedule lookup are logged and turned into a null title. The null is
        // still cached, so the next getCachedTitle for that station also yields null.
        if (isScheduleViewShowing()) {
            ProgramSchedule program = null;
            try {
                program = loadCurrentProgram(station);
            } catch (Exception e) {
                Log.e(TAG, "Error during getting now playing information", e);
            }
            currentLiveProgram = program;
            title = program == null ? null : program.getTitle();
        } else {
            SongInfo songInfo = PlaylistDatasource.getMostRecentSong(station.getId());
            title = songInfo == null ? null : songInfo.programName;
        }
        synchronized (mCache) {
            mCache.put(station.getId(), title);
        }
        return title;
    }

    private String getCachedTitle(int stationId) {
        synchronized (mCache) {
            return mCache.get(stationId);
        }
    }

    public static ProgramSchedule loadCurrentProgram(Station station) {
        // Builds a new provider on each call and asks it for the program airing at the current
        // time.
        ProgramDataProvider dataProvider = new ProgramDataProvider(App.getStationsService());
        return dataProvider.getProgram(station, new Date());
    }


    public void onAudioServiceCreated(Player player) {
        player.addCallback(new Player.Callback() {
            @Override
            public void onSwitchToLive(@Nullable Station station) {
                // The callback's station argument is ignored. The cached title may be null, which
                // SmallListUpdater skips.
                Station station2 = identifyLiveStation();
                if (station2 != null) {
                    programName.setValue(getCachedTitle(station2.getId()));
                }
            }

            @Override
            public void onSwitchToOnDemand(Segment segment) {
                programName.setValue(segment.getTitle());
            }
        });
        startTimer();
    }


    /**
     * Sends a playlist broadcast only when a non-null title differs from the last non-null one;
     * nulls neither trigger a broadcast nor reset oldValue.
     */
    private class SmallListUpdater implements Observer<String> {
        public String oldValue;

        @Override
        public void onChanged(@Nullable String value) {
            if (value == null) {
                return;
            }
            if (!value.equals(oldValue)) {
                PlaylistDatasource.sendBroadcast(false);
            }
            oldValue = value;
        }
    }

    /**
     * Updates the notification only while audio is playing and the selected station's playlist is
     * empty, using the station name and the new title.
     */
    private class NotificationUpdater implements Observer<String> {
        @Override
        public void onChanged(@Nullable String innerData) {
            Station station = App.getAudioService().getStation();
            if (station == null) {
                return;
            }

            int stationId = station.getId();
            boolean playing = App.getAudioService().isPlaying();
            //If there is no music player than we have track title - don't update notification with
            //now playing
            if (playing && PlaylistDatasource.getPlaylist(stationId).isEmpty()) {
                String data = LangUtils.check(innerData, "");
                String name = station.getName();
                Log.d("NotificationHelper", "PlayerControl");
                App.ctx().notification().update(name, data, null, null);
            }
        }
    }

}
