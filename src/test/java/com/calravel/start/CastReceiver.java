package com.calravel.start;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.common.api.PendingResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cast framework that Google Play services provide, with one Cast receiver on the device's network
 * (the start's device has neither): the Cast context (made from the options of the provider that the app's manifest
 * names), its session manager, the session to the receiver and the session's RemoteMediaClient, as the app calls
 * them. The receiver plays what the client sends, printing each message as {@code -> cast: load URL | TITLE},
 * {@code play}, {@code pause}, {@code seek MS}, {@code stop}, and answers with its media status (buffering, playing,
 * paused, idle; the position from the time played, to the end of the media, whose length it reads from its data)
 * through the client's callbacks. {@link #pick()} is the user picking the receiver under the Cast button,
 * {@link #stopCasting()} the Cast dialog's "Stop casting".
 */
public class CastReceiver {

    /** A receiver's answers come back a moment after the sender's message. */
    private static final long LATENCY_MS = 50;
    /** The receiver buffers this long after a load before it plays. */
    private static final long BUFFERING_MS = 500;

    private static CastContext framework;   // made at the app's first ask, as the framework's shared instance
    private static CastOptions options;
    private static int sessions;

    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The user taps the Cast button and picks the receiver: a session to it starts; the session manager's listeners hear of it. */
    public static void pick() {
        if (framework == null) throw new IllegalStateException("no Cast button: the app has not set up Cast");
        Sessions manager = Shadow.extract(framework.getSessionManager());
        if (manager.current != null) throw new IllegalStateException("already casting");
        String id = "session-" + (++sessions);
        CastSession session = make(CastSession.class, RuntimeEnvironment.getApplication(),
                CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()), id, options, null, null);
        manager.current = session;
        main.postDelayed(() -> {
            for (SessionManagerListener<CastSession> l : new ArrayList<>(manager.listeners)) l.onSessionStarting(session);
            ((Link) Shadow.extract(session)).connected = true;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(manager.listeners)) l.onSessionStarted(session, id);
        }, LATENCY_MS);
    }

    /** "Stop casting" in the Cast dialog: the session ends and the receiver's app with it. */
    public static void stopCasting() {
        if (framework == null || framework.getSessionManager().getCurrentCastSession() == null) {
            throw new IllegalStateException("not casting");
        }
        framework.getSessionManager().endCurrentSession(true);
    }

    /** Makes an object of the framework through its one constructor of that many parameters; the stand-ins' own take the place of its body. */
    private static <T> T make(Class<T> type, Object... args) {
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (c.getParameterCount() != args.length) continue;
                c.setAccessible(true);
                return type.cast(c.newInstance(args));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no constructor of " + type.getName());
    }

    /** The Cast context: one for the app, with the app's options and a session manager. */
    @Implements(CastContext.class)
    public static class Framework {
        private SessionManager manager;

        @Implementation
        protected static CastContext getSharedInstance(android.content.Context context) {
            if (framework == null) {
                // The options come from the provider class that the app's manifest names.
                try {
                    android.content.Context app = context.getApplicationContext();
                    String provider = app.getPackageManager()
                            .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                    options = ((OptionsProvider) Class.forName(provider, true, app.getClassLoader())
                            .getDeclaredConstructor().newInstance()).getCastOptions(app);
                    framework = make(CastContext.class, app, options, null);
                } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return framework;
        }

        @Implementation
        protected void __constructor__(android.content.Context context, CastOptions options, List<SessionProvider> providers) {
            manager = make(SessionManager.class, null, context);
        }

        @Implementation
        protected SessionManager getSessionManager() {
            return manager;
        }
    }

    /** The session manager: the current session to the receiver and the listeners of Cast sessions. */
    @Implements(SessionManager.class)
    public static class Sessions {
        private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
        private CastSession current;

        @Implementation
        protected void __constructor__(@ClassName("com.google.android.gms.cast.framework.zzt") Object service,
                                       android.content.Context context) {
        }

        @Implementation
        protected CastSession getCurrentCastSession() {
            return current;
        }

        @Implementation
        @SuppressWarnings("unchecked")
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
        }

        @Implementation
        protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class type) {
            listeners.remove(listener);
        }

        /** Ends the current session (the receiver's app stops when stopCasting); the listeners hear of it. */
        @Implementation
        protected void endCurrentSession(boolean stopCasting) {
            CastSession session = current;
            if (session == null) return;
            current = null;
            // After the messages sent before it.
            main.postDelayed(() -> {
                if (stopCasting) ((Media) Shadow.extract(session.getRemoteMediaClient())).close();
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(session);
                ((Link) Shadow.extract(session)).connected = false;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
            }, LATENCY_MS);
        }
    }

    /** A session: connected once the receiver has taken it. */
    @Implements(Session.class)
    public static class Link {
        boolean connected;

        @Implementation
        protected void __constructor__(android.content.Context context, String category, String sessionId) {
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }
    }

    /** The Cast session to the receiver, with its media client. */
    @Implements(CastSession.class)
    public static class CastLink extends Link {
        private RemoteMediaClient client;

        @Implementation
        protected void __constructor__(android.content.Context context, String category, String sessionId, CastOptions options,
                                       @ClassName("com.google.android.gms.internal.cast.zzq") Object device,
                                       @ClassName("com.google.android.gms.cast.framework.media.internal.zzk") Object listener) {
            client = make(RemoteMediaClient.class, (Object) null);
        }

        @Implementation
        protected RemoteMediaClient getRemoteMediaClient() {
            return client;
        }
    }

    /** The media client of a session, and the receiver's player at its other end. */
    @Implements(RemoteMediaClient.class)
    public static class Media {
        private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
        private MediaInfo media;
        private int state = MediaStatus.PLAYER_STATE_IDLE;
        private int idleReason = MediaStatus.IDLE_REASON_NONE;
        private long position;   // where it was at `since`
        private long since;
        private long duration;   // ms, measured from the media's data; 0: unknown (a live stream)
        private boolean playWhenBuffered;
        private boolean closed;
        private int mediaSessionId;

        @Implementation
        protected void __constructor__(@ClassName("com.google.android.gms.cast.internal.zzah") Object channel) {
        }

        @Implementation
        protected void registerCallback(RemoteMediaClient.Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Implementation
        protected void unregisterCallback(RemoteMediaClient.Callback callback) {
            callbacks.remove(callback);
        }

        /** The receiver loads the media from its address: buffering, then playing (or paused, without autoplay). */
        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
            MediaInfo info = request.getMediaInfo();
            MediaMetadata metadata = info.getMetadata();
            receive("load " + info.getContentId() + " | " + (metadata == null ? "" : metadata.getString(MediaMetadata.KEY_TITLE)), () -> {
                media = info;
                duration = info.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED ? measure(info.getContentId()) : 0;
                mediaSessionId++;
                playWhenBuffered = request.getAutoplay() == null || request.getAutoplay();
                at(Math.max(0, request.getCurrentTime()), MediaStatus.PLAYER_STATE_BUFFERING);
                int loaded = mediaSessionId;
                main.postDelayed(() -> {
                    if (closed || loaded != mediaSessionId || state != MediaStatus.PLAYER_STATE_BUFFERING) return;
                    at(position, playWhenBuffered ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                    report();
                }, BUFFERING_MS);
            });
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
            receive("play", () -> {
                playWhenBuffered = true;
                if (state == MediaStatus.PLAYER_STATE_PAUSED) at(now(), MediaStatus.PLAYER_STATE_PLAYING);
            });
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
            receive("pause", () -> {
                playWhenBuffered = false;
                if (state == MediaStatus.PLAYER_STATE_PLAYING) at(now(), MediaStatus.PLAYER_STATE_PAUSED);
            });
            return null;
        }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
            receive("seek " + options.getPosition(), () -> {
                if (media != null) at(within(options.getPosition()), state);
            });
            return null;
        }

        /** The receiver stops: idle, cancelled. */
        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
            receive("stop", () -> {
                if (media == null) return;
                at(now(), MediaStatus.PLAYER_STATE_IDLE);
                idleReason = MediaStatus.IDLE_REASON_CANCELED;
            });
            return null;
        }

        /** The last media status from the receiver; none before it has loaded anything. */
        @Implementation
        protected MediaStatus getMediaStatus() {
            if (media == null) return null;
            try {
                // The receiver's MEDIA_STATUS message.
                JSONObject status = new JSONObject()
                        .put("mediaSessionId", mediaSessionId)
                        .put("playbackRate", 1)
                        .put("playerState", name(state))
                        .put("currentTime", now() / 1000.0)
                        .put("supportedMediaCommands", 15)
                        .put("volume", new JSONObject().put("level", 1).put("muted", false));
                if (state == MediaStatus.PLAYER_STATE_IDLE && idleReason != MediaStatus.IDLE_REASON_NONE) {
                    status.put("idleReason", idleReason == MediaStatus.IDLE_REASON_FINISHED ? "FINISHED"
                            : idleReason == MediaStatus.IDLE_REASON_CANCELED ? "CANCELLED"
                            : idleReason == MediaStatus.IDLE_REASON_INTERRUPTED ? "INTERRUPTED" : "ERROR");
                }
                MediaStatus mediaStatus = new MediaStatus(status);
                mediaStatus.setMediaInfo(media);
                return mediaStatus;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected int getPlayerState() {
            return state;
        }

        @Implementation
        protected int getIdleReason() {
            return idleReason;
        }

        @Implementation
        protected long getApproximateStreamPosition() {
            return media == null ? 0 : now();
        }

        @Implementation
        protected long getStreamDuration() {
            return media == null ? 0 : duration > 0 ? duration : Math.max(0, media.getStreamDuration());
        }

        /** The session has ended with the receiver's app: nothing more comes from it. */
        void close() {
            closed = true;
        }

        /** The receiver takes the message (printed) and answers with its status. */
        private void receive(String message, Runnable effect) {
            if (closed) return;
            main.postDelayed(() -> {
                if (closed) return;
                System.out.println("-> cast: " + message);
                effect.run();
                report();
            }, LATENCY_MS);
        }

        private void report() {
            for (RemoteMediaClient.Callback c : new ArrayList<>(callbacks)) c.onStatusUpdated();
        }

        private void at(long positionMs, int playerState) {
            position = positionMs;
            since = SystemClock.uptimeMillis();
            state = playerState;
            if (playerState != MediaStatus.PLAYER_STATE_IDLE) idleReason = MediaStatus.IDLE_REASON_NONE;
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
                // Played to its end, the media finishes: idle.
                int playing = mediaSessionId;
                main.postDelayed(() -> {
                    if (closed || playing != mediaSessionId || state != MediaStatus.PLAYER_STATE_PLAYING || now() < duration) return;
                    at(duration, MediaStatus.PLAYER_STATE_IDLE);
                    idleReason = MediaStatus.IDLE_REASON_FINISHED;
                    report();
                }, duration - position);
            }
        }

        private long within(long positionMs) {
            return Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        }

        /** The media's length: its bytes over the bit rate of its first MPEG audio frame (0 when not known). */
        private static long measure(String address) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                try (InputStream in = c.getInputStream()) {
                    long length = c.getContentLengthLong();
                    byte[] head = new byte[(int) Math.min(16384, Math.max(0, length))];
                    int n = 0;
                    for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
                    // The same reading of a frame header as the ExoPlayer stand-in's.
                    int bitrate = ReflectionHelpers.callStaticMethod(SimpleExoPlayer.class, "mpegAudioBitrate",
                            ReflectionHelpers.ClassParameter.from(byte[].class, head));
                    return bitrate > 0 && length > 0 ? length * 8000 / bitrate : 0;
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                return 0;
            }
        }

        /** The position: where it was, plus the time played since. */
        private long now() {
            return state == MediaStatus.PLAYER_STATE_PLAYING ? within(position + SystemClock.uptimeMillis() - since) : position;
        }

        private static String name(int state) {
            switch (state) {
                case MediaStatus.PLAYER_STATE_PLAYING: return "PLAYING";
                case MediaStatus.PLAYER_STATE_PAUSED: return "PAUSED";
                case MediaStatus.PLAYER_STATE_BUFFERING: return "BUFFERING";
                default: return "IDLE";
            }
        }
    }

    /** The Cast button: its chooser lists the routes of Cast devices that run the app's receiver. */
    @Implements(CastButtonFactory.class)
    public static class Button {
        @Implementation
        protected static void setUpMediaRouteButton(android.content.Context context, MediaRouteButton button) {
            CastContext.getSharedInstance(context);
            button.setRouteSelector(new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                    .build());
        }
    }
}
