package com.calravel.pra.pbs.schedule;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.pra.pbs.schedule.model.Listing;

import java.util.List;

import org.joda.time.LocalTime;

/**
 * The time axis beside a program sheet: one labelled cell per half hour, from the half hour the
 * first program starts in to the end of the last one, each as long as the sheet's half hour.
 */
public abstract class BaseTimeSheetAdapter {
    private static final int HALF_HOUR = 30;
    private static final int MINUTES_PER_DAY = 24 * 60;

    private final ViewGroup mParent;
    private final int mFirstSlot;
    private final int mCount;

    /**
     * @param listings nonempty, ordered by start time
     */
    protected BaseTimeSheetAdapter(ViewGroup parent, List<Listing> listings) {
        mParent = parent;
        final Listing first = listings.get(0);
        final Listing last = listings.get(listings.size() - 1);
        mFirstSlot = first.getStartTimeMinutes() / HALF_HOUR;
        final int end = last.getStartTimeMinutes() + last.minutes;
        final int lastSlot = (end + HALF_HOUR - 1) / HALF_HOUR;
        mCount = Math.max(1, lastSlot - mFirstSlot);
    }

    public int getCount() {
        return mCount;
    }

    /**
     * A label such as "7:30 PM"; times past midnight start the clock again.
     */
    public View getView(int position) {
        final Context context = mParent.getContext();
        final int minuteOfDay = ((mFirstSlot + position) * HALF_HOUR) % MINUTES_PER_DAY;
        final TextView view = new TextView(context);
        view.setText(new LocalTime(minuteOfDay / 60, minuteOfDay % 60).toString("h:mm a"));
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        view.setLayoutParams(createLayoutParams(getHalfHourSize(context)));
        return view;
    }

    /**
     * Length in pixels of a half hour along the sheet, the same as the program sheet's.
     */
    protected abstract int getHalfHourSize(Context context);

    protected abstract LinearLayout.LayoutParams createLayoutParams(int halfHourSize);
}
