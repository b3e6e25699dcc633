/*
 * Binds the alarm row of a timer layout to the stored alarm settings: the label, the stored time
 * or a not-set message, and a toggle. Tapping the row opens a time picker, and the chosen time is
 * stored and enabled at once. Switching the toggle on enables the stored time, or opens the picker
 * when none is stored; switching it off disables the alarm through the time service. The toggle
 * listener is attached only between onResume and onPause, and onResume refreshes the view before
 * attaching it.
 */
package com.calravel.pma.alarm;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmController {

    private final Context context;

    private final TimerLayoutHelper timerView;

    public AlarmController(final View rootView) {
        context = rootView.getContext();
        timerView = new TimerLayoutHelper(rootView);
        timerView.setLabel(Res.str(R.string.alarm));
        timerView.setOnClick(this::showTimePicker);
        timerView.setOnToggle(null);
        updateView();
    }

    public void onResume() {
        // Detaching first means the toggle state set by updateView is not passed to setupAlarm.
        timerView.setOnToggle(null);
        updateView();
        timerView.setOnToggle(this::setupAlarm);
    }

    public void onPause() {
        timerView.setOnToggle(null);
    }

    void updateView() {
        // A null stored time shows the not-set text; both the toggle position and the row's
        // enabled state follow the stored enabled flag.
        Date alarmTime = App.getSettings().getAlarmTime();
        boolean enabled = App.getSettings().isAlarmEnabled();
        timerView.setTime(alarmTime == null ? context.getString(R.string.alarm_not_set_yet) :
                DateFormat.getTimeInstance(DateFormat.SHORT).format(alarmTime));
        timerView.setToggleOn(enabled);
        timerView.setEnabled(enabled);
    }

    private void setupAlarm(boolean enabled) {
        if (enabled) {
            enableOrSetupAlarm();
        } else {
            disableAlarm();
        }
    }

    private void showTimePicker() {
        // defaults to 6:00 when no alarm time is stored
        Optional.ofNullable(App.getSettings().getAlarmTime())
                .map(AlarmController::date2hm)
                .or(() -> Optional.of(Tuple.of(6, 0)))
                .ifPresent(it -> showTimePicker(it.get1(), it.get2()));
    }

    private void showTimePicker(int hh, int mm) {
        // The last argument selects 12-hour display. Dismissal re-reads the settings, so a
        // cancelled picker leaves the toggle showing the stored state.
        TimePickerDialog dialog = new TimePickerDialog(context, (view, hourOfDay, minute) -> setAlarmTime(hourOfDay, minute), hh, mm, false);
        dialog.setOnDismissListener(dialog12 -> updateView());
        dialog.show();
    }

    private void enableOrSetupAlarm() {
        Date alarmTime = App.getSettings().getAlarmTime();
        if (alarmTime != null) {
            enableAlarm(alarmTime);
        } else {
            showTimePicker();
        }
    }

    private void enableAlarm(Date alarmTime) {
        // For example, a time stored for 7:00 yesterday and checked at 8:00 today moves to 7:00
        // today, which is still past, then to 7:00 tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(alarmTime);
        // A stored time already in the past is moved forward a day at a time until it is ahead.
        while (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        App.ctx().getTimeService().enableAlarm(calendar.getTime());
        updateView();

        App.toast(context.getString(R.string.alarm_enabled));
    }

    private void disableAlarm() {
        App.toast(R.string.remove_alarm);
        App.ctx().getTimeService().disableAlarm();
        updateView();
    }

    /**
     * The chosen time is saved before enabling, so later toggles and the picker's default reuse
     * it.
     */
    private void setAlarmTime(int hh, int mm) {
        Date alarmDate = hm2date(hh, mm);
        App.getSettings().setAlarmTime(alarmDate);
        enableAlarm(alarmDate);
    }

    /**
     * Builds today's date at hh:mm with zero seconds and milliseconds, moving to tomorrow if that
     * instant has passed. At 22:30, 6:00 gives tomorrow at 6:00 and 23:00 gives today.
     */
    private static Date hm2date(int hh, int mm) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hh);
        calendar.set(Calendar.MINUTE, mm);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar timeNow = Calendar.getInstance();
        if (calendar.before(timeNow)) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    /**
     * Reads the hour of day and minute in the default time zone.
     */
    private static Tuple2<Integer, Integer> date2hm(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return Tuple.of(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

}
