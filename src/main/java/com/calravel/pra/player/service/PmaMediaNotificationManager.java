/*
 * A singleton on the application context builds the media notification from a controller for the
 * session token it was last given. It posts the notification either through a foreground service
 * or as a plain notification. Buttons send package-scoped broadcasts with package-prefixed
 * actions; a receiver registered at construction turns them into transport-control calls on the
 * current controller. setService and buildAndNotify share the notification field: whichever runs
 * first builds it, and a service set later starts foreground with the latest one. Playing states
 * keep the service in the foreground; stopped, none and error drop foreground but leave the
 * notification posted.
 */
package com.calravel.pra.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.pra.player.NotificationHelper;

/**
 * Posts the media notification (title, subtitle, art and transport buttons of the media session)
 * and keeps the foreground service in the foreground with it. The buttons go through the session's
 * transport controls.
 */
public class PmaMediaNotificationManager {

    private static final String TAG = "PmaMediaNotification";
    /**
     * Every post uses this id, so each one replaces the previous notification and startForeground
     * and notify address the same one.
     */
    private static final int NOTIFICATION_ID = 412;

    /**
     * Created lazily by getInstance on the application context.
     */
    private static PmaMediaNotificationManager instance;

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Action names are "<package>.media.PLAY" and so on, so they don't clash with other apps'
     * broadcasts.
     */
    private final String actionPlay;
    private final String actionPause;
    private final String actionRewind;
    private final String actionFastForward;
    private final String actionStop;

    /**
     * Null until setService; until then every post goes through notify alone.
     */
    private Service service;
    private MediaControllerCompat controller;
    private Notification notification;

    /**
     * Synchronized so concurrent first calls create one instance and register the action receiver
     * once.
     */
    public static synchronized PmaMediaNotificationManager getInstance() {
        if (instance == null) {
            instance = new PmaMediaNotificationManager(BaseApp.getInstance());
        }
        return instance;
    }

    private PmaMediaNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String prefix = context.getPackageName() + ".media.";
        actionPlay = prefix + "PLAY";
        actionPause = prefix + "PAUSE";
        actionRewind = prefix + "REWIND";
        actionFastForward = prefix + "FAST_FORWARD";
        actionStop = prefix + "STOP";

        // The receiver lives as long as the singleton and is never unregistered here.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(actionPlay);
        filter.addAction(actionPause);
        filter.addAction(actionRewind);
        filter.addAction(actionFastForward);
        filter.addAction(actionStop);
        final BroadcastReceiver receiver = new ActionReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // From Android O a notification must name an existing channel; low importance posts it
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    NotificationHelper.CHANNEL_ID_MEDIA, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The service started for playback: it goes to the foreground with the current notification.
     */
    public void setService(Service service) {
        this.service = service;
        // Without an earlier buildAndNotify there is no controller yet, so this first notification
        // shows only the app label.
        if (notification == null) {
            notification = build();
        }
        // Called on every setService, so a restarted service is put back in the foreground.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public void buildAndNotify(MediaSessionCompat.Token token) {
        // The controller is reused while the token is unchanged and replaced when a different
        // session's token arrives.
        if (controller == null || !controller.getSessionToken().equals(token)) {
            try {
                controller = new MediaControllerCompat(context, token);
            } catch (RuntimeException e) {
                Log.w(TAG, "No controller for the session", e);
                return;
            }
        }
        // Rebuilt on each call so it reflects the latest metadata and playback state.
        notification = build();
        final PlaybackStateCompat state = controller.getPlaybackState();
        // A missing state counts as STATE_NONE and takes the stopped branch.
        final int st = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
        if (service != null) {
            if (st == PlaybackStateCompat.STATE_STOPPED || st == PlaybackStateCompat.STATE_NONE
                    || st == PlaybackStateCompat.STATE_ERROR) {
                // Stopped: the notification may be swiped away.
                service.stopForeground(false);
                // stopForeground(false) keeps the notification, and notify reposts it with the new
                // content so it can be dismissed.
                notificationManager.notify(NOTIFICATION_ID, notification);
            } else {
                service.startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            // Without a service the notification is only posted, never tied to the foreground.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification build() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationHelper.CHANNEL_ID_MEDIA)
                .setSmallIcon(NotificationHelper.getAppIconId())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, InitialActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // With no controller the notification has the app label as title and no buttons.
        if (controller == null) {
            return builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .build();
        }

        final MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            final MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        }

        final PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, so the pause button shows and the notification stays
        // ongoing while buffering.
        final boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        // Button order matters: compact view indices 0, 1, 2 pick rewind, play or pause, and fast
        // forward; Stop at index 3 shows only in the expanded view.
        builder.addAction(R.drawable.ic_action_rewind_new, "Rewind", action(actionRewind))
                .addAction(playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play,
                        playing ? "Pause" : "Play", action(playing ? actionPause : actionPlay))
                .addAction(R.drawable.ic_action_fast_forward_new, "Fast Forward", action(actionFastForward))
                .addAction(R.drawable.cast_ic_stop_circle_filled_grey600, "Stop", action(actionStop))
                .setOngoing(playing)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(controller.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private PendingIntent action(String action) {
        // All buttons share request code 0 but differ in action, so each gets its own
        // PendingIntent; setPackage keeps the broadcast inside this app.
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Buttons pressed before any controller exists do nothing.
            if (controller == null) {
                return;
            }
            final MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            // Any action other than the five is ignored.
            final String action = intent.getAction();
            if (actionPlay.equals(action)) {
                controls.play();
            } else if (actionPause.equals(action)) {
                controls.pause();
            } else if (actionRewind.equals(action)) {
                controls.rewind();
            } else if (actionFastForward.equals(action)) {
                controls.fastForward();
            } else if (actionStop.equals(action)) {
                controls.stop();
            }
        }
    }
}
