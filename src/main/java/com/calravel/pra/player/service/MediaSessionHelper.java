/*
 * Each construction builds a media session and publishes itself as the static instance, so
 * updateMediaSessionIfNeeded reaches the most recently constructed helper and does nothing before
 * the first. The constructor wires a URI dispatcher for media IDs and searches, a STATE_NONE
 * starting state, a player callback and a controller callback, and activates the session last. The
 * metadata fields cache what was last pushed, so repeated identical updates leave the session
 * alone.
 */
package com.calravel.pra.player.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.common.base.Objects;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.service.dispatcher.MediaUri;
import com.calravel.pra.player.service.dispatcher.MediaUriDispatcher;
import com.calravel.pra.player.service.session.ControllerCallback;
import com.calravel.pra.player.service.session.PlayerCallback;
import com.calravel.pra.player.service.session.SessionCallback;

/**
 * Owns the media session: transport controls and media IDs go to the player (SessionCallback),
 * player events become the session's playback state (PlayerCallback), and every change of the
 * session rebuilds the media notification (ControllerCallback).
 */
public class MediaSessionHelper {

    /**
     * Also the tag the media session is created with.
     */
    private static final String TAG = "MediaSessionHelper";

    /**
     * Overwritten by every construction and never cleared here.
     */
    private static MediaSessionHelper instance;

    private final MediaSessionCompat session;

    private CharSequence title;
    private CharSequence subtitle;
    private long durationMs;
    private String imageUrl;
    private Bitmap art;

    /**
     * Media IDs the session plays (play from media ID / search), relative to the base URI
     * media://&lt;package&gt;/.
     */
    public interface MediaApi {
        @MediaUri("live")
        Runnable playLive();
    }

    public MediaSessionHelper(Context context, Player player) {
        final Uri baseUri = Uri.parse("media://" + context.getPackageName() + "/");
        // playLive returns a Runnable that calls player.playLive; getting the Runnable does not
        // start playback by itself.
        final MediaApi api = () -> player::playLive;
        final MediaUriDispatcher dispatcher = new MediaUriDispatcher(MediaApi.class, api, baseUri,
                query -> baseUri.buildUpon().appendPath("live").appendQueryParameter("q", query).build());

        session = new MediaSessionCompat(context, TAG);
        session.setCallback(new SessionCallback(player, dispatcher));
        // Controllers see a defined STATE_NONE before the player reports anything.
        session.setPlaybackState(PlayerCallback.stateBuilder(PlaybackStateCompat.STATE_NONE, -1).build());
        player.addCallback(new PlayerCallback(session, player));

        final MediaControllerCompat controller = session.getController();
        // The noisy receiver is created here and handed to the controller callback; this class
        // keeps no reference to it.
        controller.registerCallback(new ControllerCallback(PmaMediaNotificationManager.getInstance(),
                session.getSessionToken(), new BecomingNoisyReceiver(context, player)));
        // Activated only after callbacks and the initial state are in place.
        session.setActive(true);

        instance = this;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return session.getSessionToken();
    }

    /**
     * Sets the session metadata when any of it changed; a duration of -1 means live.
     */
    public static void updateMediaSessionIfNeeded(CharSequence title, CharSequence subtitle, long durationMs,
                                                  String imageUrl, Bitmap art) {
        final MediaSessionHelper helper = instance;
        if (helper != null) {
            helper.update(title, subtitle, durationMs, imageUrl, art);
        }
    }

    private void update(CharSequence title, CharSequence subtitle, long durationMs, String imageUrl, Bitmap art) {
        // Text is compared as strings, so different CharSequence objects with equal text count as
        // unchanged; art is compared by reference, so a new Bitmap with the same pixels still
        // forces an update.
        if (Objects.equal(str(this.title), str(title)) && Objects.equal(str(this.subtitle), str(subtitle))
                && this.durationMs == durationMs && Objects.equal(this.imageUrl, imageUrl) && this.art == art) {
            return;
        }
        this.title = title;
        this.subtitle = subtitle;
        this.durationMs = durationMs;
        this.imageUrl = imageUrl;
        this.art = art;

        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        // A null or empty URL is left out instead of stored.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl);
        }
        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        }
        // Setting metadata notifies registered controller callbacks, which is how the notification
        // gets rebuilt.
        session.setMetadata(builder.build());
    }

    /**
     * Null stays null, so a missing title and an empty one compare as different.
     */
    private static String str(CharSequence text) {
        return text == null ? null : text.toString();
    }
}
