package com.calravel.pra.pbs.schedule.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.calravel.App;
import com.calravel.R;
import com.calravel.pra.pbs.schedule.model.Listing;

/**
 * Toggle of a program reminder: checked while a reminder is set for the listing. A listing that
 * starts too soon for a reminder leaves the toggle as it was and says so.
 */
public class ScheduleAlarmView extends AppCompatCheckBox implements CompoundButton.OnCheckedChangeListener {

    private Listing mListing;

    public ScheduleAlarmView(Context context) {
        this(context, null);
    }

    public ScheduleAlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText(R.string.pbs_schedule_alarm_remind_me);
        }
    }

    public void setListing(Listing listing) {
        mListing = listing;
        setOnCheckedChangeListener(null);
        setChecked(App.ctx().getProgramAlarmManager().hasAlarm(listing));
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!App.ctx().getProgramAlarmManager().setAlarmEnabled(mListing, isChecked)) {
            setOnCheckedChangeListener(null);
            setChecked(!isChecked);
            setOnCheckedChangeListener(this);
            App.toast(getContext().getString(R.string.pbs_schedule_alarm_too_late));
        }
    }
}
