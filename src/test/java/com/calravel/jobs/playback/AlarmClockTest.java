/*
 * Tests the alarm screen's alarm clock and sleep timer through its views and Robolectric's shadow
 * AlarmManager. alarmScreen opens the screen, optionally starting playback first. Each test then
 * taps a row's time or on/off control, answers the time picker with pickTime, and inspects the
 * next scheduled alarm. Alarms are fired through the shadow to check their effect: the alarm must
 * start station 1001 and post its notification, and the sleep timer must stop the stream. One test
 * cancels the alarm and sends the boot broadcast, then expects the alarm to be scheduled again.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.pma.app.navigation.NavigationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The Alarm screen of the side menu: alarm clock and sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest extends PlaybackJobs {

    private View row(Activity main, int rowId) {
        return main.findViewById(rowId);
    }

    /**
     * Fails unless the latest dialog is a time picker. It sets h:m and confirms, then waits 500 ms
     * so the main looper runs what the confirm posts before the caller reads the scheduled alarms.
     */
    private static void pickTime(int h, int m) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof TimePickerDialog);
        ((TimePickerDialog) d).updateTime(h, m);
        ((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(500, () -> false);
    }

    private Activity alarmScreen(boolean play) {
        MainActivity main = (MainActivity) start();
        if (play) {
            playFromPlayerBar();
            assertTrue(waitFor(15_000, () -> player().isPlaying()));
        }
        main.switchContent(new com.calravel.pma.alarm.AlarmFragment());   // as the side menu's "Alarm" does
        // The sleep_timer lookup below fails the test if the fragment was not shown within this
        // settle.
        driver.settle(3000);
        assertNotNull(main.findViewById(R.id.sleep_timer));
        return main;
    }

    @Test
    public void alarmSetOnTheScreenComesBackAfterRebootAndStartsTheStation() {
        Activity main = alarmScreen(false);
        // Two minutes before now, so the picked time has already passed today.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        row(main, R.id.alarm).findViewById(R.id.time).performClick();
        pickTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        ScheduledAlarm set = alarms().peekNextScheduledAlarm();
        assertNotNull("alarm scheduled", set);
        // A time already gone today is taken as tomorrow's.
        long delay = set.getTriggerAtMs() - System.currentTimeMillis();
        // The window is (23 h, 24 h]. A time two minutes gone, moved to tomorrow, lies about 23 h
        // 58 m ahead.
        assertTrue("tomorrow: " + delay, delay > 23 * 3600_000L && delay <= 24 * 3600_000L);
        assertTrue(((CompoundButton) row(main, R.id.alarm).findViewById(R.id.on_off)).isChecked());

        // A reboot clears the system's alarms; the boot broadcast sets them again.
        App.ctx().getSystemService(AlarmManager.class).cancel(set.operation);
        // Nothing is left after the cancel, so any alarm found after the broadcast was scheduled
        // anew.
        assertEquals(0, alarms().getScheduledAlarms().size());
        App.ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(App.ctx().getPackageName()));
        waitFor(2000, () -> alarms().peekNextScheduledAlarm() != null);
        ScheduledAlarm restored = alarms().peekNextScheduledAlarm();
        assertNotNull("alarm restored after reboot", restored);
        // The alarm set again after the boot broadcast must keep the exact trigger time of the
        // first one.
        assertEquals(set.getTriggerAtMs(), restored.getTriggerAtMs());

        // Firing the shadow alarm runs its PendingIntent. Station 1001 must then play, and the
        // alarm notification title must be posted.
        alarms().fireAlarm(restored);
        assertTrue("station plays", waitFor(20_000, () -> player().isPlaying()));
        assertEquals(1001, player().getStation().getId());
        assertTrue(notificationTexts().toString(), notificationTexts().toString().contains(main.getString(R.string.notification_helper_alarm_title)));
    }

    @Test
    public void alarmTimeFromDaysAgoIsSwitchedOnForItsNextOccurrence() {
        // The alarm was set for an hour past this time three days ago and has rung since.
        Calendar earlier = Calendar.getInstance();
        // Three days back plus one hour gives a stored time whose clock time is one hour from now.
        // Switching on must schedule its next occurrence within the hour, not the stored past
        // date.
        earlier.add(Calendar.DATE, -3);
        earlier.add(Calendar.HOUR_OF_DAY, 1);
        App.getSettings().setAlarmTime(earlier.getTime());
        Activity main = alarmScreen(false);
        row(main, R.id.alarm).findViewById(R.id.on_off).performClick();
        ScheduledAlarm set = alarms().peekNextScheduledAlarm();
        assertNotNull("alarm scheduled", set);
        long delay = set.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("in about an hour: " + delay, delay > 0 && delay <= 3600_000L);
    }

    @Test
    public void sleepTimerStopsTheStreamAndCancelKeepsItPlaying() {
        Activity main = alarmScreen(true);
        CompoundButton onOff = row(main, R.id.sleep_timer).findViewById(R.id.on_off);

        onOff.performClick();                  // no time chosen yet: the picker asks for one
        pickTime(0, 1);
        ScheduledAlarm timer = alarms().peekNextScheduledAlarm();
        assertNotNull("sleep timer scheduled", timer);
        onOff.performClick();                  // cancel
        assertFalse(onOff.isChecked());
        // Cancelling leaves no alarm in the manager, and the stream keeps playing through the
        // one-second wait.
        assertEquals(0, alarms().getScheduledAlarms().size());
        waitFor(1000, () -> false);
        assertTrue(player().isPlaying());

        onOff.performClick();                  // again, with the minute chosen before
        timer = alarms().peekNextScheduledAlarm();
        assertNotNull(timer);
        // Firing the timer skips waiting out the real minute; the stream must then stop within 5
        // s.
        alarms().fireAlarm(timer);
        assertTrue("stream stopped", waitFor(5000, () -> !player().isPlaying()));
    }
}
