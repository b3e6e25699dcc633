/*
 * Plays a station, then controls the player only from outside the app's screens. The controls are
 * the media notification's actions, the audio-becoming-noisy broadcast, the phone's call state,
 * the home screen widget's broadcasts and voice searches on the media session.
 * SystemRoutedControls shadows MediaController.TransportControls and passes play, pause and
 * playFromSearch straight to the app's session callback, found by reflection. Each step waits
 * through until for the player state, and often for the notification or widget to show it. The
 * next step needs that settled state.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.component.PlayerWidgetProvider;
import com.calravel.jobs.Nav;
import com.calravel.start.HomeScreen;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Controls of the playing stream outside the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OutsideControlsTest.SystemRoutedControls.class, HomeScreen.class})
public class OutsideControlsTest extends PlaybackJobs {

    /** The system's part, which Robolectric leaves out: a controller's transport call reaches the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class SystemRoutedControls {
        /**
         * Reads MediaSessionHelper's session field, goes to the platform MediaSession's mCallback
         * wrapper, and takes the inner mCallback it holds. This path depends on those private
         * field names.
         */
        private static MediaSession.Callback session() {
            MediaSessionCompat compat = ReflectionHelpers.getField(App.ctx().getMediaSessionHelper(), "session");
            return ReflectionHelpers.getField(ReflectionHelpers.getField(compat.getMediaSession(), "mCallback"), "mCallback");
        }

        @Implementation protected void play() { session().onPlay(); }

        @Implementation protected void pause() { session().onPause(); }

        @Implementation protected void playFromSearch(String query, Bundle extras) { session().onPlayFromSearch(query, extras); }
    }

    // Searches every posted notification and returns the intent of the first action whose title
    // matches, or null. Notifications without actions are skipped.
    private static PendingIntent notificationAction(String title) {
        for (Notification n : shadowOf(App.ctx().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        }
        return null;
    }

    // Fails the test on a null intent, and turns a CanceledException into an AssertionError.
    private static void send(PendingIntent p) {
        assertNotNull(p);
        try {
            p.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    // setPackage restricts the broadcast to this app's own receivers.
    private static void broadcast(String action) {
        App.ctx().sendBroadcast(new Intent(action).setPackage(App.ctx().getPackageName()));
    }

    // A shared 15 s limit for each control step.
    private boolean until(BooleanSupplier condition) {
        return Nav.until(driver, 15_000, condition);
    }

    @Test
    public void notificationWidgetSessionHeadphonesAndCallsControlThePlayer() {
        start();
        playFromPlayerBar();
        // A longer first wait: the stream must start and the notification must carry a Pause
        // action.
        assertTrue("media notification", Nav.until(driver, 30_000,
                () -> player().isPlaying() && notificationAction("Pause") != null));

        send(notificationAction("Pause"));                         // the media notification's buttons
        // Also waiting for the Play action makes sure the notification was rebuilt before the next
        // send looks it up.
        assertTrue("paused from the notification", until(() -> player().isPaused() && notificationAction("Play") != null));
        send(notificationAction("Play"));
        assertTrue("played from the notification", until(() -> player().isPlaying()));

        // This is the broadcast the system sends when headphones are unplugged; playback must
        // pause.
        broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertTrue("paused when headphones go", until(() -> player().isPaused() && notificationAction("Play") != null));
        send(notificationAction("Play"));
        assertTrue("played from the notification", until(() -> player().isPlaying()));

        TelephonyManager tm = App.ctx().getSystemService(TelephonyManager.class);
        // Ringing must stop playback, and the return to idle must start it again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue("paused for the call", until(() -> !player().isPlaying()));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue("resumed after the call", until(() -> player().isPlaying()));

        // createWidget runs the provider and returns the widget id. getViewFor gives the rendered
        // view, which is checked after the widget broadcasts.
        int widget = shadowOf(AppWidgetManager.getInstance(App.ctx())).createWidget(PlayerWidgetProvider.class, R.layout.app_widget_layout);
        View shown = shadowOf(AppWidgetManager.getInstance(App.ctx())).getViewFor(widget);
        broadcast(App.keys.action("player.PLAY_PAUSE"));                 // the widget's play/pause button
        // The widget counts as updated once its play/pause image was created from the play
        // drawable.
        assertTrue("paused from the widget", until(() -> player().isPaused()
                && shadowOf(((ImageView) shown.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play));

        // a voice search on the media session plays the paused station on
        new MediaControllerCompat(App.ctx(), App.ctx().getMediaSessionHelper().getSessionToken())
                .getTransportControls().playFromSearch("news", null);
        // The search reaches the session through SystemRoutedControls; the paused player must
        // resume.
        assertTrue("played on from the media session", until(() -> player().isPlaying()));

        broadcast(App.keys.action("player.STOP"));                       // the widget's stop button
        // After stop, the player must no longer be started and the widget must show its info text.
        assertTrue("stopped from the widget", until(() -> !player().isStarted()
                && shown.findViewById(R.id.infoTextView).getVisibility() == View.VISIBLE));

        // a voice search on the media session plays the station again
        new MediaControllerCompat(App.ctx(), App.ctx().getMediaSessionHelper().getSessionToken())
                .getTransportControls().playFromSearch("news", null);
        // From stopped, the same search must start playback again, not just resume a paused
        // stream.
        assertTrue("played from the media session", until(() -> player().isPlaying()));
    }
}
