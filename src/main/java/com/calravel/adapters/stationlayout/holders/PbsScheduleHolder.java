/*
 * Shows a station's TV schedule as horizontally scrolling time and program sheets for today and a
 * second day, with a navigation bar for jumping to now, primetime or the full schedule. Loading
 * lives in a PbsVisualGridState stored as the list item's extra, so it outlives any single holder.
 * Each bind reattaches that state to the current holder and compares its request's disposed flag
 * with the last one seen, switching between a progress bar and the rendered listings. Once today's
 * listings are drawn, the current program is highlighted and scrolled into view, and a runnable
 * scheduled for the next program's start moves the highlight along.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.adapters.stationlayout.PbsVisualGridState;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.LiveFragment;
import com.calravel.pra.pbs.passport.view.SimpleTextBar;
import com.calravel.pra.pbs.schedule.ScheduleActivity;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.visual.ProgramSheetAdapter;
import com.calravel.pra.pbs.schedule.visual.TimeSheetAdapter;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.LogUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class PbsScheduleHolder extends Holder implements SimpleTextBar.OnItemClickListener {
    private static final String TAG = "PbsScheduleHolder";

    /**
     * Runs at a program's start time; while the shown schedule is still today it re-highlights the
     * current program and, if a later listing exists that has not started yet, schedules itself
     * again for that listing's start.
     */
    private final Runnable mDoScrollBack = new Runnable() {
        @Override
        public void run() {
            if (state.isToday()) {
                highlightCurrentProgram();
                // Schedules the next move, so the highlight keeps following the current program.
                final List<Listing> listings = state.getListings();
                final int nextProgramIndex = mProgramAdapter.getCurrentProgramIndex() + 1;
                if (nextProgramIndex < listings.size() && listings.get(nextProgramIndex).dateTime.isAfterNow()) {
                    Scheduler.getDefault().scheduleAtTime(LiveFragment.SCHEDULER_TOKEN, this, listings.get(nextProgramIndex).dateTime.getMillis());
                }
            }
        }
    };

    private final Station mStation;
    /**
     * Context of the item view, used for the error toast.
     */
    public final Context context;
    private StationLayout mStationLayout;

    private final ProgressBar mProgressBar;
    private final HorizontalScrollView mScrollView;
    private final View mEmptyView;
    private final SimpleTextBar mNavBar;
    private final TextView mDayDelimiter;
    private final LinearLayout mTimeSheet;
    private final LinearLayout mProgramSheet;
    private final LinearLayout mTimeSheet2;
    private final LinearLayout mProgramSheet2;

    private String mScheduleCallSign;
    private String mChannelId;
    /**
     * Day the loaded schedule belongs to; once it is no longer today, the now and primetime
     * buttons reload instead of scrolling.
     */
    private DateTime mCurrentDay;

    /**
     * Last program view given the highlight colour, kept so it can be reset to white when the
     * highlight moves on.
     */
    private View mPreviousHighlighedView;
    private final int mHighlightBgColor;
    private ProgramSheetAdapter mProgramAdapter;

    public PbsVisualGridState state;
    /**
     * Disposed flag of the state's request as last seen by update; a change tells update whether
     * to draw results or show progress.
     */
    public boolean requestDisposed;



    public PbsScheduleHolder(final ViewGroup parent, HolderContext context) {
        super(R.layout.pbs_visual_station_layout, parent);
        mStation = context.station;
        final View itemView = this.itemView;
        this.context = itemView.getContext();

        mProgressBar = Ui.find(itemView, R.id.progress_bar);
        mScrollView = Ui.find(itemView, R.id.scroll_view);
        mEmptyView = Ui.find(itemView, android.R.id.empty);
        mNavBar = Ui.find(itemView, R.id.navigation_bar);
        mNavBar.setListener(this);
        mDayDelimiter = Ui.find(itemView, R.id.pbs_schedule_visual_day_delimiter);

        View day1View = Ui.find(itemView, R.id.pbs_schedule_visual_day1);
        mTimeSheet = Ui.find(day1View, R.id.time_sheet);
        mProgramSheet = Ui.find(day1View, R.id.program_sheet);

        View day2View = Ui.find(itemView, R.id.pbs_schedule_visual_day2);
        mTimeSheet2 = Ui.find(day2View, R.id.time_sheet);
        mProgramSheet2 = Ui.find(day2View, R.id.program_sheet);

        mHighlightBgColor = itemView.getResources().getColor(R.color.pbs_visual_current_program_highlight);

        mCurrentDay = DateTime.now();
        setupDayDelimiterText();
    }

    private void setupDayDelimiterText() {
        // Labels the second day: tomorrow's weekday name, a line break, the month name and day
        // number, then the ordinal suffix from getLastDigitSufix.
        DateTime dayTomorrow = DateTime.now().plus(Days.ONE);
        DateTimeFormatter fmt = new DateTimeFormatterBuilder()
                .appendDayOfWeekText()
                .appendLiteral("\n")
                .appendMonthOfYearText()
                .appendLiteral(' ')
                .appendDayOfMonth(1)
                .toFormatter();

        mDayDelimiter.setText(fmt.print(dayTomorrow) + getLastDigitSufix(dayTomorrow.getDayOfMonth()));
    }

    @Override
    public void update(ListItem<StationLayout> li) {
        mStationLayout = li.value;

        // No extra means this list item has never been bound, so a new state is created, starts
        // loading and is stored on the item for later binds to reuse.
        if (li.getExtra() == null){
            mScheduleCallSign = mStationLayout.getPbsScheduleKey();
            mChannelId = mStationLayout.getFirstParsedPbsChannelId();

            PbsVisualGridState state = new PbsVisualGridState(this, mStation, mScheduleCallSign, mChannelId);
            state.loadSchedule();

            li.setExtra(state);
            mCurrentDay = DateTime.now();

        } else {
            mScheduleCallSign = ((PbsVisualGridState) li.getExtra()).mScheduleCallSign;
            mChannelId = ((PbsVisualGridState) li.getExtra()).mChannelId;
        }

        // On a newly attached state, requestDisposed is set to the opposite of the request's flag
        // so the check below always sees a change: a finished (disposed) request gives false and
        // then draws the listings, while a running one gives true and then shows progress.
        if(this.state != li.getExtra()){
            PbsVisualGridState state1 = (PbsVisualGridState) li.getExtra();
            state1.holder = this;
            this.state = state1;
            this.requestDisposed = !state1.asyncState.isDisposed();
        }

        // Acts only when the flag differs from the last one seen, so repeated binds with an
        // unchanged request leave the views alone.
        if (this.requestDisposed != this.state.asyncState.isDisposed()) {
            this.requestDisposed = state.asyncState.isDisposed();
            if (this.requestDisposed) {
                updateViews(state.getListings());
                hideProgress();
            } else {
                showProgress();
            }
        }
    }

    public void updateViews(List<Listing> listings) {
        mTimeSheet.removeAllViews();
        mProgramSheet.removeAllViews();

        // With no listings only the empty view shows, and no highlight or follow-up move is
        // scheduled.
        if(LangUtils.isEmpty(listings)){
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyView.setVisibility(View.GONE);

        final TimeSheetAdapter tsAdapter = new TimeSheetAdapter(mTimeSheet, listings);
        for(int i = 0; i < tsAdapter.getCount(); ++i){
            mTimeSheet.addView(tsAdapter.getView(i));
        }

        // The program adapter has to be set before highlightCurrentProgram, which reads the
        // current program's index from it.
        mProgramAdapter = new ProgramSheetAdapter(mProgramSheet, mScheduleCallSign, mChannelId, listings);
        for(int i = 0; i < mProgramAdapter.getCount(); ++i){
            mProgramSheet.addView(mProgramAdapter.getView(i));
        }

        highlightCurrentProgram();

        //Scroll program back to previous Point on next program.
        final int nextProgramIndex = mProgramAdapter.getCurrentProgramIndex() + 1;
        // For example, if the current program is index 3 of 10 listings, mDoScrollBack is
        // scheduled for listing 4's start time; when the last listing is current nothing is
        // scheduled.
        if (nextProgramIndex < listings.size()) {
            final long nextProgramTime = listings.get(nextProgramIndex).dateTime.getMillis();
            Scheduler.getDefault().scheduleAtTime(LiveFragment.SCHEDULER_TOKEN, mDoScrollBack, nextProgramTime);
        }

        mScrollView.setVisibility(View.VISIBLE);
    }

    public void updateViews2(List<Listing> listings) {
        mTimeSheet2.removeAllViews();
        mProgramSheet2.removeAllViews();

        // An empty second day just leaves its sheets cleared, without the empty view used for day
        // one.
        if(LangUtils.isEmpty(listings)){
           return;
        }

        final TimeSheetAdapter tsAdapter = new TimeSheetAdapter(mTimeSheet, listings);
        for(int i = 0; i < tsAdapter.getCount(); ++i){
            mTimeSheet2.addView(tsAdapter.getView(i));
        }

        ProgramSheetAdapter psa = new ProgramSheetAdapter(mProgramSheet, mScheduleCallSign, mChannelId, listings);
        for(int i = 0; i < psa.getCount(); ++i){
            mProgramSheet2.addView(psa.getView(i));
        }
    }

    public void showProgress(){
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    public void hideProgress(){
        mProgressBar.setVisibility(View.GONE);
    }

    public void smoothScrollTo(final int xPos) {
        // Posted to the scroll view so the scroll runs in a later UI-thread pass instead of during
        // the current update.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(xPos, 0);
            }
        });
    }

    public void showGenericErrorMsg() {
        App.toast(context.getString(R.string.pbs__schedule_failed_to_load_schedule));
    }

    public void highlightCurrentProgram() {
        // A schedule for another day has no current program, so the sheets scroll back to the
        // start instead.
        if (!state.isToday()) {
            smoothScrollToTop();
            return;
        }

        if (mPreviousHighlighedView != null) {
            mPreviousHighlighedView.setBackgroundColor(Color.WHITE);
        }

        int currentProgramIndex = mProgramAdapter.getCurrentProgramIndex();
        // Program views were added in listing order, so the adapter's index addresses the matching
        // child of the program sheet.
        View currentProgramView = mProgramSheet.getChildAt(currentProgramIndex);
        if (currentProgramView != null) {
            currentProgramView.setBackgroundColor(mHighlightBgColor);
            mPreviousHighlighedView = currentProgramView;
            smoothScrollToCurrentProgram();

        } else {
            LogUtils.e(TAG, "#highlightCurrentProgram. NPE!");
        }
    }

    public void smoothScrollToCurrentProgram() {
        if (mProgramAdapter == null) {
            Log.i(TAG, "Programs have not loaded yet");
            return;
        }
        smoothScrollTo(mProgramAdapter.getCurrentProgramOffset());
    }

    public void smoothScrollToTop() {
        smoothScrollTo(0);
    }

    @Override
    public void onItemClick(int index) {
        // Index 0 jumps to now, 1 to primetime and 2 opens the full schedule.
        switch (index) {
            case 0:
                onTvNowSelect();
                break;
            case 1:
                onPrimetimeSelect();
                break;
            case 2:
                onFullScheduleSelect();
                break;
            default:
                Log.e(TAG, "Something go wrong");
        }
    }

    private void onTvNowSelect() {
        // Once the day has changed the loaded listings belong to an earlier day, so the day and
        // its label are reset and the schedule reloaded rather than scrolled.
        if (isDayChanged()){
            mCurrentDay = DateTime.now();
            setupDayDelimiterText();
            state.loadSchedule();
        } else {
            smoothScrollToCurrentProgram();
        }
    }

    private void onPrimetimeSelect() {
        if (isDayChanged()) {
            mCurrentDay = DateTime.now();
            setupDayDelimiterText();
            state.loadSchedule();

        } else if (mProgramAdapter != null) {
            smoothScrollTo(mProgramAdapter.getPrimetimeOffset());
        }
    }

    private void onFullScheduleSelect() {
        final StationLayout sl = mStationLayout;
        // Opens the full schedule screen with the same schedule key and channel id this section
        // uses, plus the station id.
        ScheduleActivity.start(itemView.getContext(), sl.getPbsScheduleKey(), sl.getFirstParsedPbsChannelId(), mStation.getId());
    }

    private boolean isDayChanged() {
        return !TimeUtils.isToday(mCurrentDay);
    }

    public static String getLastDigitSufix(int day) {
        // Days 20 and up use their last digit, while 1 to 19 are used whole so 11, 12 and 13 fall
        // to th: 22 gives 2 and nd, 31 gives 1 and st, 12 stays 12 and gets th.
        int suffixCode = day >= 20 ? day % 10 : day;

        switch (suffixCode) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                 return "rd";
            default:
                return "th";

        }
    }
}
