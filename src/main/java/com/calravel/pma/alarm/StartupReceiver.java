/*
 * Reacts to the boot-completed broadcast by rescheduling the alarm and sleep timer from saved
 * settings and re-setting program alarms; it also lets the app switch this receiver on or off.
 */
package com.calravel.pma.alarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravel.App;

/**
 * A {@link BroadcastReceiver} subclass that receives
 * {@code ACTION_BOOT_COMPLETED} intents on boot and restores alarms.
 */
public class StartupReceiver extends BroadcastReceiver {

    public static final String TAG = "StartupReceiver";

    @Override public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        App.ctx().getTimeService().restoreState();
        App.ctx().getProgramAlarmManager().setAllAlarms();
    }

    public static void setEnabled(boolean enable) {
        final Context context = App.ctx();

        final ComponentName component = new ComponentName(context, StartupReceiver.class);
        // DONT_KILL_APP keeps the running app alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
            component,
            enable ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );
    }
}
