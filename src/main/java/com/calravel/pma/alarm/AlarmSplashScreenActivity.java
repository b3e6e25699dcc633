/*
 * Full-screen alarm screen showing the alarm time passed in the intent and the current time. If
 * the alarm time has already passed when the screen opens, or a broadcast with the alarm action
 * arrives while it exists, openLiveScreen starts live playback of the selected station unless
 * audio is already playing, then closes the screen. Tapping the cancel panel instead disables the
 * alarm in the time service and opens MainActivity. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.calravel.pma.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.app.BaseActivity;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;

import java.util.Date;

public class AlarmSplashScreenActivity extends BaseActivity {

    /**
     * constants
     */
    public static final String ALARM_TIME = "alarmDate";
    private static String TAG = AlarmSplashScreenActivity.class.getSimpleName();

    /**
     * broadcast
     */
    private BroadcastReceiver alarmUpdateReceiver = new AlarmUpdateReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.alarm_splash_screen);

        initPage();
        initCancelHandler();
        registerReceiver(alarmUpdateReceiver, new IntentFilter(
                Alarm.ACTION_TIME_SERVICE_ALARM));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current time is set only here and in initPage; nothing in this class refreshes it on
        // a timer.
        updateCurrentTime();
    }

    /**
     * init alarm splash screen element: button/countdown
     */
    private void initPage() {
        // When extras are present, they must carry a Date under ALARM_TIME.
        if (getIntent().getExtras() != null) {
            Date alarmTime =
                    (Date) getIntent().getExtras().get(ALARM_TIME);
            if (alarmTime.before(new Date())) {
                Log.d(TAG, "Alarm time expired: " + alarmTime);
                // finish() only schedules closing, so the time views below are still filled in.
                openLiveScreen();
            }
            TextView alarmTimeView = (TextView) findViewById(R.id.alarm_time);
            alarmTimeView
                    .setText(TimeUtils.getAlarmTimeFormat().format(alarmTime));
        }

        updateCurrentTime();
    }

    private void updateCurrentTime() {
        TextView currentTime = (TextView) findViewById(R.id.current_time);
        currentTime
                .setText(TimeUtils.getCurrentTimeFormat().format(new Date()));
    }

    /**
     * init handler to dismiss alarm event
     */
    private void initCancelHandler() {
        RelativeLayout cancelPanel = (RelativeLayout) findViewById(R.id.cancel_panel);
        cancelPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // disabling Alarm
                App.ctx().getTimeService().disableAlarm();
                // starting Live Activity
                Intent intentLive = new Intent(AlarmSplashScreenActivity.this,
                        MainActivity.class);
                // Finishing after starting MainActivity removes this screen from the back stack.
                startActivity(intentLive);
                finish();
            }
        });
    }

    /**
     * opens live screen in standard mode - play the content if necessary and
     * finish the current screen
     */
    public void openLiveScreen() {
        // Running playback is left untouched. With no selected live station nothing is started,
        // but the screen still closes.
        if (!App.getAudioService().isPlaying()) {
            final Station stream = getSelectedStream();
            if (stream != null) {
                App.getAudioService().setLiveData(stream, true);
                App.getAudioService().playLive();
            }
        }
        finish();
    }

    private Station getSelectedStream() {
        return getModel().getLiveSelectedStation();
    }

    private class AlarmUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            openLiveScreen();
        } // end onReceive

    }

}
