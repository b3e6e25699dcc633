package com.calravel.pma.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.model.Model;
import com.calravel.pma.StationService;
import com.calravel.rbm.data.Station;

import java.util.concurrent.TimeUnit;

public class Alarm {
    public static final String ACTION_TIME_SERVICE_ALARM = App.keys.action("time-service-alarm");
    private static final String TAG = Alarm.class.getSimpleName();

    /**
     * static fields
     */
    public static  boolean shouldPlayAlarm;

    private final BroadcastReceiver alarmUpdateReceiver = new AlarmUpdateReceiver();

    public static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID";


    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;


    public void register(App app) {
        app.registerLocalReceiver(alarmUpdateReceiver,
                new IntentFilter(Alarm.ACTION_TIME_SERVICE_ALARM));
    }

    /**
     * Pair with check(), which always releases both locks.
     */
    public void acquireLocks() {
        wakeLock = acquireWakeLock();
        wifiLock = acquireWifiLock();
    }

    public void check() {
        if (checkAndResetAlarm()) {
            goOff();
        }
        // Runs whether or not the alarm went off.
        releaseLocks();
    }

    public void releaseLocks() {
        // The isHeld and null guards let this run before acquireLocks() or more than once.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    class AlarmUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            goOff();
        }
        // end onReceive

    }

    /**
     * try to set the lock that will ensure that the system won't go to sleep.
     * It shouldn't be necessary to do this since the occurrence of the alarm
     * will force it to turn on, but it's safer to explicitly do the locking.
     */
    private PowerManager.WakeLock acquireWakeLock() {
        PowerManager pm = (PowerManager) App.ctx().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                TAG);
        // The one-minute timeout frees the wake lock even if releaseLocks() is never called. The
        // Wi-Fi lock has no timeout.
        wl.acquire(TimeUnit.MINUTES.toMillis(1));
        return wl;
    }

    /**
     * Selects the first playable station (selected live, primary, then the
     * ordered group stations) and starts live playback.
     */
    public static void goOff() {

        final Model model = App.ctx().model();
        // Candidates are tried in order: selected live, primary, then the ordered group. Null
        // entries fail isStationPlayable. If nothing qualifies, playLive() still runs with the
        // previously set live data.
        Stream.concat(Stream.of(model.getLiveSelectedStation(), model.getPrimaryStation()),
                Stream.of(model.getStationGroup().getStationsOrdered()))
                .filter(StationService::isStationPlayable)
                .findFirst()
                .ifPresent(s -> App.getAudioService().setLiveData(s, false));

        App.getAudioService().playLive();
    }

    public static boolean checkAndResetAlarm() {
        final boolean result = shouldPlayAlarm;
        shouldPlayAlarm = false;
        return result;
    }

    private static WifiManager.WifiLock acquireWifiLock() {
        WifiManager wm = (WifiManager) App.ctx().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        // The lock is acquired only when not already held.
        if (!wl.isHeld()) {
            wl.acquire();
        }
        return wl;
    }
}
