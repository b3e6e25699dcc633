package com.calravel.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravel.App;
import com.calravel.pra.player.Player;

public class BroadcastCommunicator {

    private static final String ACTION_PLAYER_PLAY_PAUSE = App.keys.action("player.PLAY_PAUSE");

    private static final String ACTION_PLAYER_STOP = App.keys.action("player.STOP");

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
            mContext.registerReceiver(mPlayPauseReceiver, new IntentFilter(ACTION_PLAYER_PLAY_PAUSE));
            mContext.registerReceiver(mStopReceiver, new IntentFilter(ACTION_PLAYER_STOP));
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
        return PendingIntent.getBroadcast(mContext, 0, intent, 0);
    }

    public PendingIntent createStopIntent() {
        Intent intent = new Intent(ACTION_PLAYER_STOP);
        return PendingIntent.getBroadcast(mContext, 0, intent, 0);
    }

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
