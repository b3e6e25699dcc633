/*
 * Turns the player's play/pause and stop controls into app broadcasts. createPlayPauseIntent and
 * createStopIntent build PendingIntents for the two actions, and while the communicator is
 * registered the matching inner receivers forward each broadcast to the presenter's toggle or stop
 * method. register and unregister are guarded by a flag, so a repeated call to either is ignored
 * and unregister before register does nothing.
 */
package com.calravel.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calravel.App;
import com.calravel.pra.player.Player;

public class BroadcastCommunicator {

    private static final String ACTION_PLAYER_PLAY_PAUSE = App.keys.action("player.PLAY_PAUSE");

    private static final String ACTION_PLAYER_STOP = App.keys.action("player.STOP");

    /**
     * True between register and unregister; Android throws when unregistering a receiver that is
     * not registered, and this flag prevents that.
     */
    private boolean registered;

    private final Context mContext;

    private final Player.Presenter mPresenter;

    private final BroadcastReceiver mPlayPauseReceiver;

    private final BroadcastReceiver mStopReceiver;

    public BroadcastCommunicator(Context context, Player.Presenter presenter) {
        mContext = context;
        mPresenter = presenter;
        mPlayPauseReceiver = new PlayPauseReceiver();
        mStopReceiver = new StopReceiver();
    }

    public void register() {
        if (!registered) {
            registered = true;
            registerNotExported(mPlayPauseReceiver, ACTION_PLAYER_PLAY_PAUSE);
            registerNotExported(mStopReceiver, ACTION_PLAYER_STOP);
        }
    }

    /**
     * The actions come only from this app's own PendingIntents; newer platforms require the
     * receiver's export state to be given.
     */
    private void registerNotExported(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    public void unregister() {
        if (registered) {
            registered = false;
            mContext.unregisterReceiver(mPlayPauseReceiver);
            mContext.unregisterReceiver(mStopReceiver);
        }
    }

    public PendingIntent createPlayPauseIntent() {
        Intent intent = new Intent(ACTION_PLAYER_PLAY_PAUSE);
        // Both intents use request code 0, but their actions differ, so the system keeps them as
        // distinct PendingIntents instead of one replacing the other.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public PendingIntent createStopIntent() {
        Intent intent = new Intent(ACTION_PLAYER_STOP);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Receivers registered without a handler run on the main thread, so the presenter is called
     * there.
     */
    private class PlayPauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.doTogglePlayPause();
        }
    }

    private class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.doStop();
        }
    }
}
