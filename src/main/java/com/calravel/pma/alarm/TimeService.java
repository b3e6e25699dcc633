/*
 * Schedules the alarm and the sleep timer as separate signal streams and reacts when either fires.
 * Each enable method first cancels the old signal, saves the enabled flag and time in
 * SettingsProvider, then schedules a new signal. Disable clears the flag and cancels, and
 * restoreState replays the saved values, for example after boot. An alarm signal posts a
 * full-screen notification, clears the alarm, notifies the foreground app by local broadcast and
 * sets Alarm.shouldPlayAlarm. A sleep-timer signal stops audio playback and clears the timer.
 */
package com.calravel.pma.alarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.configuration.SettingsProvider;
import com.calravel.pma.alarm.app.AlarmManager;
import com.calravel.pma.alarm.app.AlarmManagerContext;
import com.calravel.pma.alarm.app.Signal;

import java.util.Date;

import org.threeten.bp.Instant;

public class TimeService {

    private static final String TAG = "TimeService";

    private final AlarmManager alarmManager;
    private final AlarmManager sleepTimerManager;

    private Application context;

    public TimeService(Application context) {
        this.context = context;

        // Both managers come from one shared context and differ only by name, so alarm and
        // sleep-timer signals arrive on separate publishers.
        final AlarmManagerContext alarmManagerContext = AlarmManagerContext.getSharedInstance(context);

        alarmManager = alarmManagerContext.createManager(this.getClass(), "Alarm");
        sleepTimerManager = alarmManagerContext.createManager(this.getClass(), "SleepTimer");

        // Subscriptions are made once, here; errors are logged and not otherwise handled.
        alarmManager.receivedSignals()
            .subscribe(this::onAlarmSignal, this::logError);

        sleepTimerManager.receivedSignals()
            .subscribe(this::onSleepTimerSignal, this::logError);
    }

    public void restoreState() {
        final SettingsProvider settings = getSettingsProvider();
        // Reschedules only what settings mark as enabled, passing the stored times on unchanged.
        if (settings.isAlarmEnabled()) {
            enableAlarm(settings.getAlarmTime());
        }
        if (settings.isSleepTimerEnabled()) {
            enableSleepTimer(settings.sleepTimerTime.get());
        }
    }

    public void enableAlarm(final Date alarmTime) {
        // Clears any earlier alarm before the new time is saved and scheduled.
        disableAlarm();

        getSettingsProvider().setAlarmEnabled(true);
        getSettingsProvider().setAlarmTime(alarmTime);

        getAlarmSignal().schedule(
            Instant.ofEpochMilli(alarmTime.getTime())
        );
    }

    public void disableAlarm() {
        getSettingsProvider().setAlarmEnabled(false);
        getAlarmSignal().cancel();
    }

    public void enableSleepTimer(long timeInMillis) {
        disableSleepTimer();

        getSettingsProvider().setSleepTimerEnabled(true);
        getSettingsProvider().sleepTimerTime.set(timeInMillis);

        getSleepTimerSignal().schedule(
            Instant.ofEpochMilli(timeInMillis)
        );
    }

    public void disableSleepTimer() {
        getSettingsProvider().setSleepTimerEnabled(false);
        // Resetting the time to 0 makes SleepTimerController treat the timer as expired, since 0
        // is never later than now.
        getSettingsProvider().sleepTimerTime.set(0L);
        getSleepTimerSignal().cancel();
    }

    private Signal getSleepTimerSignal() {
        return sleepTimerManager.createSignal();
    }

    private Signal getAlarmSignal() {
        return alarmManager.createSignal();
    }

    private void onAlarmSignal(Signal signal) {
        showNotificationWithFullScreenIntent(context);
        // Clearing the enabled flag stops restoreState from rescheduling an alarm that has already
        // fired.
        disableAlarm();
        // The notification is shown in either case; the broadcast is sent only while the app is in
        // the foreground.
        if (App.ctx().isForeground()) {
            App.ctx().sendLocalBroadcast(new Intent(Alarm.ACTION_TIME_SERVICE_ALARM));
        }
        Alarm.shouldPlayAlarm = true;
    }

    private void onSleepTimerSignal(Signal signal) {
        App.getAudioService().stop();
        disableSleepTimer();
    }

    private int logError(final Throwable e) {
        return Log.e(TAG, "received error instead of time out signal", e);
    }

    private static SettingsProvider getSettingsProvider() {
        return SettingsProvider.getInstance();
    }

    private static void showNotificationWithFullScreenIntent(Context context) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_ID")
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentText(context.getString(R.string.notification_helper_alarm_title))
                        .setContentTitle(context.getString(R.string.notification_helper_alarm_title))
                        .setFullScreenIntent(getFullScreenIntent(context), true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_radio_white_24dp);


        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        buildChannel(notificationManager);
        Notification notification = mBuilder.build();
        // The notification's hash code serves as its id.
        notificationManager.notify(notification.hashCode(), notification);
    }

    private static void buildChannel( NotificationManager notificationManager) {
        // Notification channels exist only on API 26 (O) and later; on older versions
        // NotificationCompat ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "Alarm Notification Channle", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("This is used to start alarm");
            notificationManager.createNotificationChannel(channel);
        }
    }
    private static PendingIntent getFullScreenIntent(Context context) {
        // Both a tap and the full-screen launch open InitialActivity; FLAG_IMMUTABLE stops the
        // system from altering the intent.
        return PendingIntent.getActivity(context, 0,
                new Intent(context, InitialActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
