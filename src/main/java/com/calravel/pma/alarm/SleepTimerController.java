/*
 * Drives a sleep-timer row: it shows either a live countdown to the stored end time or the user's
 * chosen hours and minutes. Switch changes and time-picker choices become calls that enable or
 * disable the timer through TimeService and settings. The chosen duration lives in the hours and
 * minutes fields, which start from saved settings. The end time and enabled flag live in settings,
 * and updateView reads them to decide which display to show. Toggles take effect only after
 * onResume, and onPause cancels the countdown and detaches the toggle callback.
 */
package com.calravel.pma.alarm;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;

import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * this controls the timer label and associated time picker and owns the CountDown
 */
public class SleepTimerController {
    private final Context context;
    /**
     * Only refreshes the on-screen text; the actual stop is scheduled through TimeService.
     */
    private SleepTimer countDownTimer;
    private final TimerLayoutHelper timerView;
    private int hours;
    private int minutes;

    public SleepTimerController(View view) {
        context = view.getContext();
        timerView = new TimerLayoutHelper(view);
        timerView.setLabel(Res.str(R.string.sleep_timer));
        timerView.setOnClick(this::showTimePicker);
        // Stored as total minutes, so 90 splits into hours 1 and minutes 30.
        final int userInputMinutes = App.getSettings().sleepTimerUserInputMinutes.get();
        hours = userInputMinutes / 60;
        minutes = userInputMinutes % 60;
    }

    public void onResume() {
        updateView();
        timerView.setOnToggle(this::setupSleepTimer);
    }

    public void onPause() {
        stopCountDownTimer();
        timerView.setOnToggle(null);
    }

    void updateView()  {
        final boolean enabled = App.getSettings().isSleepTimerEnabled();
        final long sleepTimerTime = App.getSettings().sleepTimerTime.get();
        final long now = Instant.now().toEpochMilli();
        // An end time already in the past, or 0 after disableSleepTimer, falls through to the
        // static display; 5000 ms left starts a countdown that ticks each second.
        if (enabled && (sleepTimerTime > now))
            startCountDownTimer(sleepTimerTime - now);
        else {
            stopCountDownTimer();
            final Duration hoursAndMins = Duration.ofHours(hours).plusMinutes(minutes);
            timerView.setTime(formatDuration(hoursAndMins));
        }
        timerView.setEnabled(enabled);
        timerView.setToggleOn(enabled);
    }

    private void startCountDownTimer(long millis) {
        // Cancels any earlier countdown so two never write to the label at once.
        stopCountDownTimer();

        countDownTimer = new SleepTimer(millis);
        countDownTimer.start();
    }

    private void stopCountDownTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    private void setupSleepTimer(boolean enabled) {
        if (enabled) {
            // With no duration chosen, enabling opens the picker instead; dismissing the picker
            // calls updateView, which puts the switch back to the stored state if nothing was
            // picked.
            if ((hours <= 0) && (minutes <= 0))
                showTimePicker();
            else {
                // The end time is now plus the chosen duration, so 1 h 30 min gives now +
                // 5,400,000 ms, and 90 is saved as the next default input.
                final long res = Instant.now()
                        .plus(hours, ChronoUnit.HOURS)
                        .plus(minutes, ChronoUnit.MINUTES)
                        .toEpochMilli();
                App.getSettings().sleepTimerUserInputMinutes.set(hours * 60 + minutes);
                App.ctx().getTimeService().enableSleepTimer(res);
                App.getSettings().setSleepTimerEnabled(true);
                if (!App.getAudioService().isPlaying())
                    Alarm.goOff();
            }
        } else {
            // Acts only if a timer is enabled, so switching off an idle timer shows no toast.
            if (App.getSettings().isSleepTimerEnabled()) {
                App.toast(R.string.remove_sleep_timer);
                App.ctx().getTimeService().disableSleepTimer();
                App.getSettings().setSleepTimerEnabled(false);
            }
        }
        updateView();
    }

    class SleepTimer extends CountDownTimer {
        public SleepTimer(long milliseconds) {
            super(milliseconds, 1000);
        }

        @Override
        public void onFinish() {
            updateView();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateText(millisUntilFinished);
        }
    }

    private void showTimePicker() {
        final TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                TimePickerDialog.THEME_HOLO_LIGHT,
                (timePicker, h, m) -> onTimeSelected(h, m),
                hours,
                minutes,
                true);

        timePickerDialog.setOnDismissListener(dialog -> updateView());

        timePickerDialog.show();
    }

    private void onTimeSelected(int h, int m) {
        hours = h;
        minutes = m;
        // A 0:00 choice does nothing here; the dismiss listener still redraws.
        if ((hours != 0) || (minutes != 0))
            setupSleepTimer(true);
    }

    void updateText(long millis) {
        timerView.setTime(formatDuration(TimeUnit.MILLISECONDS.toSeconds(millis)));
    }

    private static String formatDuration(Duration duration) {
        return formatDuration(duration.getSeconds());
    }

    /**
     * Formats whole seconds as hours, minutes and seconds, with a leading minus for negative
     * values: 3725 gives 1h 02m 05s and -65 gives -0h 01m 05s.
     */
    private static String formatDuration(long duration) {
        final boolean sign = duration < 0;
        duration = Math.abs(duration);
        final long minute = 60;
        final long hour = minute * 60;
        return (sign ? "-" : "") + String.format("%dh %02dm %02ds", duration / hour, (duration % hour) / minute, (duration % minute));
    }

}
