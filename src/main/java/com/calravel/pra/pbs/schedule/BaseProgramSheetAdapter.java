package com.calravel.pra.pbs.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.utils.LogUtils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Lays programs out on a time grid: each width is proportional to duration, plus an optional
 * leading empty view that aligns the first program to its half-hour slot.
 */
public abstract class BaseProgramSheetAdapter implements View.OnClickListener {
    
    private static final String TAG = "BaseProgramSheetAdapter";
    
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final ViewGroup mParent;
    private final String mScheduleCallSign;
    private final String mChannelId;

    private final int mCount;

    private final List<Listing> mPrograms;
    private int[] mViewsLength;
    private int mHalfHourLength;
    private int mOffset;
    
    /**
     * @param parent
     * @param scheduleCallSign
     * @param channelId
     * @param programs must be nonempty, not just 1st item but additionally might be shown
     */
    public BaseProgramSheetAdapter(ViewGroup parent, String scheduleCallSign, String channelId, List<Listing> programs) {
        mContext = parent.getContext();
        mParent = parent;
        mPrograms = programs;
        mScheduleCallSign = scheduleCallSign;
        mChannelId = channelId;

        mLayoutInflater = LayoutInflater.from(mContext);
        mHalfHourLength = getHalfHourSize();
        mViewsLength = computeViewsLength(mHalfHourLength);
        // Depends on mHalfHourLength being set first, and on programs holding at least one item.
        mOffset = calcOffset();
        
        //insert empty view for offset from time_grid
        mCount = mPrograms.size() + (mOffset > 0 ? 1 : 0);
        LogUtils.v(TAG, String.format("programs.size() = %d; mOffset = %d;  mCount = %d;", mPrograms.size(), mOffset, mCount));
    }
    
    private int[] computeViewsLength(int halfHourLength) {
        int[] viewsLength = new int[mPrograms.size()];
        for (int i = 0; i < viewsLength.length; i++) {
            // Width scales with duration, e.g. half hour = 200 px and 45 minutes gives 300 px; the
            // fraction is truncated to an int.
            viewsLength[i] = (int) (halfHourLength * (mPrograms.get(i).minutes / 30f));
        }
        return viewsLength;
    }

    private int calcOffset() {
        // Start minutes past the last half-hour mark, e.g. a 9:10 start gives 10/30 of a half-hour
        // width.
        final float offsetInHH = (mPrograms.get(0).getStartTimeMinutes() % 30) / 30f;
        return (int) (mHalfHourLength * offsetInHH);
    }

    protected ViewGroup getParent() {
        return mParent;
    }
    
    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }
    
    public int getCount() {
        return mCount;
    }
    
    public View getView(int realPos) {
        // skip 1st empty view inserted for offset if needed
        int pos = (mOffset > 0) ? realPos - 1 : realPos;
        View newView;
        if (pos == -1) { // empty view inserted to represent offset from time grid (if hosted side by side over 1st program)
            newView = getEmptyView(mOffset);
        } else {
            Listing program = mPrograms.get(pos);
            // Programs of 15 minutes or less get the minimized layout.
            if (program.minutes > 15) {
                newView = getFullView(program, mViewsLength[pos], pos);
            } else {
                newView = getMinimizedView(program, mViewsLength[pos], pos);
            }
            // The tag carries the Listing that onClick reads back; empty views get neither tag nor
            // listener.
            newView.setOnClickListener(this);
            newView.setTag(program);
        }
        
        return newView;
    }

    /**
     * @param offset in pixels
     * @return empty view with specified width
     */
    protected abstract View getEmptyView(int offset);
    
    /**
     * @param program
     * @param newViewWidthInPixels
     * @param index (not real position in adapter, always >=0) -- but (under the hood) must fit realPos in {@link #getView(int)}
     * @return normal program view with specified width
     */
    protected abstract View getFullView(Listing program, int newViewWidthInPixels, int index);
    
    protected abstract int getHalfHourSize();

    /**
     * same as {@link #getFullView(Listing, int, int)} but for small program which lasts 15 minutes or less
     */
    protected abstract View getMinimizedView(Listing program, int newViewWidthInPixels, int index);

    @Override
    public void onClick(View view) {
        final Listing listing = (Listing) view.getTag();
        LangUtils.assertion(listing != null, "Program view should hold link to listing in tag");
        TvProgramActivity.start(view.getContext(), listing, mScheduleCallSign, mChannelId);
    }
    
    protected Context getContext() {
        return mContext;
    }

    /**
     * Sum of widths before the current program, i.e. its x position without the leading offset.
     */
    public int getCurrentProgramOffset() {
        int index = getCurrentProgramIndex();
        int result = 0;
        for (int i = 0; i < index; i++) {
            result += mViewsLength[i];
        }
        return result;
    }

    public int getCurrentProgramIndex() {
        final DateTime now = DateTime.now();
        for (int i = 0; i < mPrograms.size(); i++) {
            if (mPrograms.get(i).checkTime(now)) {
                return i;
            }
        }
        // Falls back to the first program when none covers the current time.
        return 0;
    }
    
    /**
     * @return offset in pixels
     */
    public int getPrimetimeOffset() {
        // Counts half-hours from the first program's start slot to slot 38 (19:00 if start minutes
        // count from midnight); a start after that slot gives a negative offset.
        final int offset_HHs = 38 - mPrograms.get(0).getStartTimeMinutes() / 30;
        return offset_HHs * mHalfHourLength;
    }
}
