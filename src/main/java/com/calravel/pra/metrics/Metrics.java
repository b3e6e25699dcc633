/*
 * Builds usage-metric records and sends them through Request.send, alongside FlurryAgent events
 * and calls to an Analytics provider. Each record from newRecord is stamped with a persisted
 * sequence id, OS, device, network type and mLastSelectedStationId. The tab-selection methods
 * update that station id, and openSegment also uses it to look up a station. Playback is tracked
 * by one MediaSession per caller token in mMediaSessions. A session sends its initial record on
 * start and resume, derived records on pause, stop and heartbeat, and reposts itself on mHandler
 * every 15 minutes until stop.
 */
package com.calravel.pra.metrics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.NotificationManagerCompat;

import com.annimon.stream.function.LongSupplier;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Objects;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.MetricsModel;
import com.calravel.pra.metrics.google.Analytics;
import com.calravel.pra.metrics.google.FirebaseAnalyticsProvider;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.rbm.data.metrics.Data;

import java.util.HashMap;

public class Metrics implements MetricsModel, MetricsModel.MediaSessionManager {
    static final String TAG = "Metrics";
    private static final String PREF_FILE_NAME = "com.calravel.metrics.Metrics";
    private static final String PREF_KEY_METRICS_RECORD_ID = "MetricsRecordIdKey";
    /**
     * 15 minutes, or 900,000 ms, between the NoChange heartbeat records a running MediaSession
     * sends.
     */
    private static final long METRICS_UPDATE_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;

    public static final String STREAM_PLAY = "StreamPlay";
    public static final String STREAM_PAUSE = "StreamPause";
    public static final String STREAM_STOP = "StreamStop";
    public static final String STREAM_REWIND = "StreamRewind";
    public static final String STREAM_BOOKMARK = "StreamBookmark";

    public static final String STORY_READ = "StoryRead";

    public static final String SELECT_MORE = "MenuMore";
    public static final String SELECT_VIDEO = "MenuVideo";
    public static final String SELECT_LIVE = "MenuLive";
    public static final String SELECT_NEWS = "MenuNews";
    public static final String SELECT_PROGRAMS = "MenuPrograms";

    /**
     * One shared supplier for live and on-demand sessions; it reads the audio service position
     * when each heartbeat fires.
     */
    private static final AudioServicePosition PLAYER_POSITION = new AudioServicePosition();

    private final Analytics mAnalytic;
    private final Application mApp;
    /**
     * Keyed by the caller's token with at most one session per token; play* ignores a token
     * already present until stop removes it.
     */
    private final HashMap<Object, MetricsModel.MediaSession> mMediaSessions;
    /**
     * new Handler() binds to the Looper of the thread constructing Metrics, so every heartbeat
     * runs on that thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Starts from the stationId resource and is overwritten by selectTabLive and
     * selectTabOnDemand; newRecord stamps it on every record.
     */
    private int mLastSelectedStationId;

    public Metrics(Application app) {
        mApp = app;
        mMediaSessions = new HashMap<>();
        mLastSelectedStationId = mApp.getResources().getInteger(R.integer.stationId);
        mAnalytic = new FirebaseAnalyticsProvider().get();
        // Registers the lifecycle callbacks that report screen names, once per Metrics instance.
        MetricsHelper.setupDefaultMetricScreenNameDispatcher(mApp);
    }

    public static Metrics getInstance() {
        // Throws ClassCastException if the context's metrics model is some other MetricsModel
        // implementation.
        return (Metrics) App.ctx().metrics();
    }

    @Override
    public void newDevice() {
        Request.send(newRecord().of(Action.Type.UserAction.as(Action.User.NewDevice)).depth(1));
    }

    @Override
    public void selectMenuLive() {
        FlurryAgent.logEvent(SELECT_LIVE);
    }

    @Override
    public void selectMenuOnDemand() {
        FlurryAgent.logEvent(SELECT_PROGRAMS);
    }

    @Override
    public void selectTabLive(int stationId) {
        mLastSelectedStationId = stationId;
        Request.send(newRecord().of(Action.Type.UserAction.as(Action.User.SelectLive)).depth(1).details(stationId));
    }

    @Override
    public void selectTabOnDemand(int stationId) {
        mLastSelectedStationId = stationId;
        Request.send(newRecord().of(Action.Type.UserAction.as(Action.User.SelectOnDemand)).depth(1).details(stationId));
    }

    @Override
    public Analytics analytics() {
        return mAnalytic;
    }

    @Override
    public void notificationAvailabilityCheck() {
        // The stored value starts as null, so the first check always differs (Objects.equal(true,
        // null) is false) and reports accepted or declined; later calls report only when the
        // permission actually changed.
        final Prefs prefs = new Prefs();
        final Boolean enabledNow = NotificationManagerCompat.from(App.ctx()).areNotificationsEnabled();
        final boolean diff = !Objects.equal(enabledNow, prefs.areNotificationsEnabled.get());
        if (!diff) return;
        if(enabledNow) {
            analytics().notificationAccepted();
        } else {
            analytics().notificationDeclined();
        }
        prefs.areNotificationsEnabled.set(enabledNow);
    }

    @Override
    public void setScreenName(Context ctx, String screenName) {
        // Nothing is reported without Google services or when ctx doesn't resolve to an activity.
        if (!GoogleServices.isAvailable()) return;
        final Activity activity = Ctx.activity(ctx);
        if (activity != null) {
            GoogleServices.analytic().setCurrentScreen(activity, screenName, null);
        }
    }

    @Override
    public void openSegment(Segment segment, String sectionName) {
        final boolean isNews = segment.isNewsFeed();
        if (isNews) {
            FlurryAgent.logEvent(STORY_READ);
        }

        // A segment without audio gets a NoAudio record; news segments are identified by guid,
        // others by id.
        if (!segment.hasAudio()) {
            final Data metricRecord =
                    newRecord()
                            .of((isNews ? Action.Type.StationNews : Action.Type.OnDemand)
                                    .as(Action.Audio.NoAudio))
                            .details(isNews ? segment.getGuid() : segment.getId())
                            .depth(2);
            Request.send(metricRecord);
        }

        final String segmentTitle = segment.getTitle();
        String mediaType = null;
        if (segment.hasAudio()) {
            mediaType = "audio";
        } else if (segment.hasVideo()) {
            mediaType = "video";
        }
        final Program program = segment.getProgram();
        String programTitle = program != null ? program.getTitle() : null;

        // A non-empty extras station name means the segment carries its own station; otherwise the
        // last selected station is looked up in the model.
        final boolean isExtra = !LangUtils.isEmpty(segment.extras().stationName);
        final Station lastStation = App.ctx().model().getStation(mLastSelectedStationId);
        String stationId = String.valueOf(isExtra ? segment.extras().stationId : lastStation.getId());
        String stationName = isExtra ? segment.extras().stationName : lastStation.getName();

        // News items report the caller's sectionName; other items report the program title, which
        // is null when the segment has no program.
        if (isNews) {
            mAnalytic.openSectionItem(new OpenSectionItemParams(
                    stationId,
                    stationName,
                    sectionName,
                    segmentTitle,
                    null,
                    mediaType
            ));
        } else {
            mAnalytic.openOnDemandItem(new OpenOnDemandItemParams(
                    stationId,
                    stationName,
                    programTitle,
                    segmentTitle,
                    null,
                    mediaType
            ));
        }
    }

    @Override
    public MediaSessionManager sessions() {
        return this;
    }

    @Override
    public void playLive(Object token, int streamId) {
        // A token already playing is ignored, so a repeated play call neither resets the session
        // nor starts a second heartbeat chain.
        if (mMediaSessions.containsKey(token)) return;
        final Data metricRecord = newRecord().of(Action.Type.LiveStream.as(Action.Audio.StartAudio)).depth(1)
                .details(streamId);
        MediaSession session = new MediaSession(metricRecord, PLAYER_POSITION);
        mMediaSessions.put(token, session);
        session.start();
    }

    @Override
    public void playOnDemand(Object token, Segment data) {
        if (mMediaSessions.containsKey(token)) return;
        boolean isNews = data.isNewsFeed();
        final Data metricRecord = newRecord()
                .of((isNews ? Action.Type.StationNews : Action.Type.OnDemand)
                        .as(Action.Audio.StartAudio))
                .depth(2).details(isNews ? data.getGuid() : data.getId());
        MediaSession session = new MediaSession(metricRecord, PLAYER_POSITION);
        mMediaSessions.put(token, session);
        session.start();
    }

    @Override
    public void playVideo(Object token, String videoTitle, LongSupplier positionSupplier) {
        if (mMediaSessions.containsKey(token)) return;
        final Data metricRecord = newRecord().of(Action.Type.StationVideo.as(Action.Audio.StartAudio)).depth(2)
                .details(videoTitle);
        // Video sessions report positions from the caller's supplier instead of the audio service.
        MediaSession session = new MediaSession(metricRecord, positionSupplier);
        mMediaSessions.put(token, session);
        session.start();
    }

    @Override
    public void pause(Object token) {
        final MetricsModel.MediaSession session = mMediaSessions.get(token);
        // A token without a session, never started or already stopped, is ignored.
        if (session == null) return;
        session.pause();
    }

    @Override
    public void resume(Object token) {
        final MetricsModel.MediaSession session = mMediaSessions.get(token);
        if (session == null) return;
        session.resume();
    }

    @Override
    public void stop(Object token) {
        final MetricsModel.MediaSession session = mMediaSessions.get(token);
        if (session == null) return;
        session.stop();
        // Removing the token lets a later play call with the same token start a fresh session.
        mMediaSessions.remove(token);
    }

    /**
     * Returns the stored counter and writes counter+1, so the first call returns 0, then 1, and so
     * on. apply() updates the in-memory preferences at once, so the next call reads the new value;
     * synchronized keeps two calls on this instance from reading the same id.
     */
    private synchronized int nextRecordId() {
        final SharedPreferences settings = mApp.getSharedPreferences(PREF_FILE_NAME, 0);
        int id = settings.getInt(PREF_KEY_METRICS_RECORD_ID, 0);
        settings.edit().putInt(PREF_KEY_METRICS_RECORD_ID, id + 1).apply();
        return id;
    }

    /**
     * Fills fields directly on a fresh record instead of using the builder calls.
     */
    public void sendMetrics(Action.Type<?> actionType, Action.Detail actionDetail, int actionLevel, String audioDetail) {
        final Data metric = newRecord();
        metric.actionType = actionType;
        metric.actionDetail = actionDetail;
        metric.actionLevel = actionLevel;
        metric.audioDetail = audioDetail;
        Request.send(metric);
    }

    public void sendMetrics(Context ctx, Action.Type<?> actionType, Action.Detail actionDetail, int actionLevel) {
        // audioDetail is null unless ctx is a SegmentDetailsActivity.
        final String audioDetail = MetricsHelper.determineAudioDetail(ctx);
        sendMetrics(actionType, actionDetail, actionLevel, audioDetail);
    }

    /**
     * Wi-Fi wins over mobile when both are up, and CONNECTING counts as connected. With no
     * ConnectivityManager, or neither network up, the result is the generic Network type.
     */
    private Data.NetworkType determineNetworkType() {
        final ConnectivityManager connMgr = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifi != null && isConnected(wifi.getState())) {
                return Data.NetworkType.WIFI;
            } else if (mobile != null && isConnected(mobile.getState())) {
                return Data.NetworkType.Cell;
            }
        }
        return Data.NetworkType.Network;
    }

    private boolean isConnected(NetworkInfo.State state) {
        return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
    }

    /**
     * Each call uses up one record id and samples the network state at that moment.
     */
    private Data newRecord() {
        final int recordId = nextRecordId();
        final Data metric = new Data(recordId);
        metric.osName = "Android";
        metric.osVersion = Build.VERSION.RELEASE;
        metric.deviceId = getAndroidId(mApp);
        metric.deviceType = name();
        metric.networkType = determineNetworkType();
        metric.stationId = mLastSelectedStationId;
        metric.appName = "wlrh";
        metric.appVersion = "4.4.50";
        return metric;
    }

    Data newRecord(Data origin) {
        Data result = newRecord().copyFrom(origin);
        // stationId is set after copyFrom, so derived pause, stop and heartbeat records carry the
        // station selected now.
        result.stationId = mLastSelectedStationId;
        return result;
    }

    /**
     * For example, "acme" with model "acme X1" gives "Acme X1", and "acme" with model "X1" also
     * gives "Acme X1"; only the first character is upper-cased.
     */
    private static String name() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        final String id;
        if (model.startsWith(manufacturer)) {
            id = model;
        } else {
            id = manufacturer + " " + model;
        }
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Holds the last notification-permission state seen; a null default means nothing has been
     * recorded yet.
     */
    private static class Prefs extends SimplePreferences {
        Pref<Boolean> areNotificationsEnabled = pref("areNotificationsEnabled", Boolean.class, null);

        Prefs() {
            super("metrics.google.analytics");
        }
    }

    /**
     * Acts as its own heartbeat Runnable and uses the outer mHandler and newRecord. The chain
     * posted by start keeps running through pause and resume; only stop removes it.
     */
    public class MediaSession implements MetricsModel.MediaSession, Runnable {
        private final Data mInitialRecord;
        private final LongSupplier mPositionSupplier;

        public MediaSession(Data initialRecord, LongSupplier longSupplier) {
            mInitialRecord = initialRecord;
            mPositionSupplier = longSupplier;
        }

        @Override
        public void start() {
            sendPlayMetrics();
            scheduleNextRun();
        }

        @Override
        public void resume() {
            // Resume re-sends the initial record but schedules nothing, since the chain from start
            // is still pending.
            sendPlayMetrics();
        }

        @Override
        public void pause() {
            if (mInitialRecord.actionType == Action.Type.LiveStream) {
                FlurryAgent.logEvent(STREAM_PAUSE);
            }
            Request.send(newRecord(mInitialRecord).actionDetails(Action.Audio.PauseAudio));
        }

        @Override
        public void stop() {
            if (mInitialRecord.actionType == Action.Type.LiveStream) {
                FlurryAgent.logEvent(STREAM_STOP);
            }
            Request.send(newRecord(mInitialRecord).actionDetails(Action.Audio.StopAudio));
            // Cancels the pending heartbeat; without it run would keep reposting after the session
            // is gone.
            mHandler.removeCallbacks(this);
        }

        @Override
        public void noChange() {
            // The only record that carries a playback position, read from the supplier when the
            // heartbeat fires.
            Request.send(newRecord(mInitialRecord).actionDetails(Action.Audio.NoChange).audioPosition(mPositionSupplier.getAsLong()));
        }

        @Override
        public void run() {
            // Sends one heartbeat and reposts, which makes a repeating 15-minute chain.
            noChange();
            scheduleNextRun();
        }

        private void sendPlayMetrics() {
            if (mInitialRecord.actionType == Action.Type.LiveStream) {
                FlurryAgent.logEvent(STREAM_PLAY);
            }
            // The same initial Data object is sent on start and on every resume, so those sends
            // share one record id.
            Request.send(mInitialRecord);
        }

        private void scheduleNextRun() {
            mHandler.postDelayed(this, METRICS_UPDATE_INTERVAL);
        }

    }

    static class AudioServicePosition implements LongSupplier {
        @Override
        public long getAsLong() {
            // Reads the position from the app's audio service each time it is called.
            return App.getAudioService().getPosition();
        }
    }
}
