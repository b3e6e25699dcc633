package com.calravel.pma.alarm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set through {@link AlarmManagerContext} and hands their signal URI back to it.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManagerContext.getSharedInstance(context).postReceivedSignal(intent.getData());
    }
}
