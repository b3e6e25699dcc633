/*
 * Plays media on a Google Cast receiver by turning the base player's prepare, pause, resume, stop
 * and seek calls into RemoteMediaClient calls on the current cast session. RemoteListener maps the
 * receiver's status updates back onto the base player's fire* events. The session manager listener
 * stays registered only while at least one of onConnect or onDisconnect is set. The remote client
 * is looked up again on each call. With no session, commands do nothing and queries return idle or
 * zero.
 */
package com.calravel.player.remote.cast;

import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.annimon.stream.function.IntConsumer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.common.net.MediaType;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.remote.SbtPlayerRemote;

import org.json.JSONObject;

public class SbtPlayerRemoteCast extends SbtPlayerBase implements SbtPlayerRemote {
    private static final String TAG = "CastController";
    @Deprecated
    public final SbtMediaInfo info;
    private final CastContext castContext;
    /**
     * A single instance, so prepare can unregister and re-register it without attaching
     * duplicates.
     */
    private final RemoteMediaClient.Callback mListener;
    /**
     * Reads onConnect and onDisconnect when each event fires, so replacing a callback takes effect
     * without re-registering this listener.
     */
    private final CastSessionManagerListener sessionListener = new CastSessionManagerListener() {
        @Override
        public void onConnected(CastSession session) {
            if (onConnect != null) {
                onConnect.run();
            }
        }

        @Override
        public void onDisconnected(CastSession session, int reason) {
            if (onDisconnect != null) {
                onDisconnect.accept(reason);
            }
        }
    };
    /**
     * Set only through updateSessionListener, which compares old and new values to decide when to
     * register the listener.
     */
    Runnable onConnect;
    IntConsumer onDisconnect;

    public SbtPlayerRemoteCast(CastContext castContext) {
        this.castContext = castContext;

        mListener = new RemoteListener();
        info = new SbtMediaInfo();
    }


    @Override
    public boolean isConnected() {
        // Returns false off the main thread instead of querying the session manager there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the session manager must be accessed on the main thread
            Log.w(TAG, "Accessing in background thread");
            return false;
        }

        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    @Override
    public void setOnConnected(Runnable runnable) {
        // Keeps the current disconnect callback; passing null here while it is also null
        // unregisters the session listener.
        updateSessionListener(runnable, onDisconnect);
    }

    @Override
    public void setOnDisconnected(IntConsumer consumer) {
        // Keeps the current connect callback and replaces only the disconnect one.
        updateSessionListener(onConnect, consumer);
    }

    @Override
    public void disconnect() {
        // Stops playback on the receiver before ending the session, because stop needs the
        // session's remote client; true asks the receiver to stop casting as well.
        stop();
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Discards the message, although callers still build the string before calling.
     */
    static void log(String message) {
    }

    @Override
    public PlaybackState getPlaybackState() {
        // A source that is still preparing wins over any receiver state, so the UI shows loading
        // before a session or status exists.
        if (getMediaSource().isPreparing()) {
            return PlaybackState.STATE_LOADING;
        }

        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return PlaybackState.STATE_IDLE;
        }

        MediaStatus status = remote.getMediaStatus();
        if (status == null) {
            return PlaybackState.STATE_IDLE;
        }

        // Paused counts as READY because the media is loaded; for example, a receiver in
        // PLAYER_STATE_PAUSED yields STATE_READY, while BUFFERING yields STATE_LOADING.
        switch (status.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE:
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                // there's no "prepared" notion of Cast API, so I keep idle until player state changes
                return PlaybackState.STATE_IDLE;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                return PlaybackState.STATE_LOADING;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                return PlaybackState.STATE_READY;
            default:
                return PlaybackState.STATE_IDLE;
        }
    }

    @Override
    public int getLoadingPercentage() {
        return 0; // FIXME: implement properly
    }

    @Override
    public void stop() {
        // Base state is stopped even when there is no session; only the receiver call is skipped.
        super.stop();
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return;
        }

        remote.stop();
    }

    @Override
    public void seekTo(long timeInMilliseconds) {
        log("seekTo: " + timeInMilliseconds);
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return;
        }

        // The position is passed in milliseconds unchanged.
        remote.seek(
            new MediaSeekOptions.Builder()
                .setPosition(timeInMilliseconds)
                .build()
        );
    }

    @Override
    public long getPosition() {
        // Live streams report position 0 no matter what the receiver says.
        if (getMediaSource().getContentType() == SbtMediaSource.ContentType.LIVE) {
            return 0;
        }

        RemoteMediaClient remote = getRemoteMediaClient();
        return remote != null ? remote.getApproximateStreamPosition() : 0L;
    }

    @Override
    public long getDuration() {
        // Live streams report duration 0, and so does the case of no session.
        if (getMediaSource().getContentType() == SbtMediaSource.ContentType.LIVE) {
            return 0;
        }

        RemoteMediaClient remote = getRemoteMediaClient();
        return remote != null ? remote.getStreamDuration() : 0L;
    }

    @Override
    public long getTimeToLive() {
        return 0; // FIXME: implement properly
    }

    @Override
    public long getBufferDuration() {
        // sounds safe-enough to assume that remote buffers everything, always
        return getDuration();
    }

    @Override
    protected void doInternalPlayerPrepare() {
        SbtMediaSource source = getMediaSource();
        // Without a prepared source, or without a session, nothing is loaded and no error is
        // raised.
        if (!source.isPrepared()) { // TODO either add this to #prepare, or remove it here
            return;
        }

        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return;
        }

        // Unregistering first keeps the callback attached exactly once, even when resume calls
        // prepare again.
        remote.unregisterCallback(mListener);
        remote.registerCallback(mListener);

        MediaInfo mediaInfo;
        {
            SbtMediaInfo info = source.getSbtMediaInfo();

            MediaMetadata metadata = new MediaMetadata();
            metadata.putString(MediaMetadata.KEY_TITLE, info.title());
            metadata.putString(MediaMetadata.KEY_SUBTITLE, info.subtitle());
            Uri imageUri = info.imageUri();
            if (imageUri != null) {
                Point imageSize = info.imageSize();

                // The size is attached only when the source provides one; otherwise the image
                // carries just its URI.
                WebImage icon =
                    imageSize != null
                        ? new WebImage(imageUri, imageSize.x, imageSize.y)
                        : new WebImage(imageUri);
                metadata.addImage(icon);
            }

            // Assumes a prepared source has a resolved URI, since the empty case is not handled
            // here. A LIVE source gets STREAM_TYPE_LIVE and, because it is not VIDEO, the audio
            // wildcard content type. Custom data is {"description": ...} only when a description
            // exists and the JSON put succeeds; otherwise it is null and a warning is logged.
            mediaInfo =
                new MediaInfo.Builder(source.getResolvedUri().get().toString())
                    .setStreamType(
                        source.getContentType() == SbtMediaSource.ContentType.LIVE
                            ? MediaInfo.STREAM_TYPE_LIVE
                            : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .setCustomData(Optional.ofNullable(info.description())
                        .flatMap(description -> Exceptional.of(() -> new JSONObject().put("description", description))
                            .ifException(e -> Log.w(TAG, "Failed to add description"))
                            .getOptional())
                        .orElse(null))
                    .setContentType(
                        source.getContentType() == SbtMediaSource.ContentType.VIDEO
                            ? MediaType.ANY_VIDEO_TYPE.toString()
                            : MediaType.ANY_AUDIO_TYPE.toString())
                    .setStreamDuration(0)
                    .build();
        }

        remote.unregisterCallback(mListener);
        remote.registerCallback(mListener);
        // With autoplay on, the receiver starts playing once the media loads, without a separate
        // play call.
        remote.load(
            new MediaLoadRequestData
                .Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true) // TODO this should be configurable
                .build()
        );
    }

    @Override
    protected void doInternalPlayerPause() {
        // With no session the pause is dropped silently.
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return;
        }

        remote.pause();
    }

    @Override
    protected void doInternalPlayerResume() {
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null) {
            return;
        }

        // A paused receiver simply resumes. In any other state, such as idle after finishing, the
        // media is loaded again from the start through prepare, provided the source is prepared.
        if (remote.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            remote.play();
        } else if (getMediaSource().isPrepared()) {
            doInternalPlayerPrepare();
        }
    }

    @Nullable
    RemoteMediaClient getRemoteMediaClient() {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    /**
     * Translates receiver player states into base player events. States it does not list, such as
     * LOADING, send nothing.
     */
    private class RemoteListener extends RemoteMediaClient.Callback {

        @Override
        public void onStatusUpdated() {
            log("#onStatusUpdated");

            RemoteMediaClient remote = getRemoteMediaClient();
            if (remote == null) {
                // Status callbacks are only registered on a session's client, so a missing client
                // here is treated as an impossible state and only logged.
                Log.wtf(TAG, "Handling status update from RemoteMediaClient which is null?");
                return;
            }

            switch (remote.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // Error, cancel and interrupt all map to stop, a natural end maps to
                    // completion, and IDLE_REASON_NONE sends no event.
                    switch (remote.getIdleReason()) {
                        case MediaStatus.IDLE_REASON_ERROR:
                        case MediaStatus.IDLE_REASON_CANCELED:
                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            fireOnStop();
                            break;
                        case MediaStatus.IDLE_REASON_FINISHED:
                            fireOnCompletion();
                            break;
                        case MediaStatus.IDLE_REASON_NONE:
                            break;
                    }
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    // Only the start of buffering is reported here; this listener never calls
                    // onLoadingChanged(false).
                    getListener().onLoadingChanged(true);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    fireOnPlay();
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    fireOnPause();
                    break;
            }
        }
    }

    /**
     * Registers the session listener on the change from no callbacks to some, and removes it on
     * the change from some to none. For example, setting onConnect while both are null adds it;
     * then setting onDisconnect changes neither flag, so nothing is re-added; clearing both
     * afterwards removes it.
     */
    private void updateSessionListener(Runnable onConnect, IntConsumer onDisconnect) {
        boolean clearListeners = (this.onConnect != null || this.onDisconnect != null) && (onConnect == null && onDisconnect == null);
        boolean startListening = (this.onConnect == null && this.onDisconnect == null) && (onConnect != null || onDisconnect != null);

        // The flags are computed from the old values, so they must be worked out before these
        // fields are overwritten.
        this.onConnect = onConnect;
        this.onDisconnect = onDisconnect;

        if (clearListeners) {
            castContext.getSessionManager().removeSessionManagerListener(
                sessionListener,
                CastSession.class
            );
        } else if (startListening) {
            // start listening
            castContext.getSessionManager().addSessionManagerListener(
                sessionListener,
                CastSession.class
            );
        }
    }

}
