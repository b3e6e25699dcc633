/*
 * Runs as an Android foreground service tied to media playback: startForeground launches it
 * through ContextCompat.startForegroundService, and each start command hands the instance to the
 * media notification manager before the base handling runs. When the app's task is removed, it
 * stops audio, disconnects the remote, cancels the notification, stops itself and closes the app,
 * then calls the base handler.
 */
package com.calravel.pma;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calravel.App;
import com.calravel.app.BaseService;
import com.calravel.pra.player.service.PmaMediaNotificationManager;

public class ForegroundService extends BaseService {

    private static final String TAG = ForegroundService.class.getSimpleName();

    public static void startForeground(final Context context) {
        final Intent startIntent = new Intent(context, ForegroundService.class);
        ContextCompat.startForegroundService(context, startIntent);
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
        PmaMediaNotificationManager.getInstance().setService(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        App.getAudioService().stop();
        App.getAudioService().disconnectRemote();
        App.ctx().notification().cancel();
        stopSelf();
        App.close();
        super.onTaskRemoved(rootIntent);
    }
}
