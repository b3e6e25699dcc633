/*
 * Drives one day's program grid for a single channel. It has a date caption with picker, previous
 * and next day buttons, a time column and a program column. Changing the date loads that day
 * through ScheduleManager asynchronously and rebuilds both columns from the channel's listings.
 * When the shown day is today, the current program's row is highlighted and scrolled to.
 * mDoScrollBack is timed to run at each next program's start, so the highlight follows the
 * programs. The single inflated view is returned by prepareView, which also fills any extra
 * station layouts given through withExtraLayouts.
 */
package com.calravel.pra.pbs.schedule.grid;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.LiveFragment;
import com.calravel.pra.pbs.passport.view.SimpleTextBar;
import com.calravel.pra.pbs.schedule.ScheduleManager;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.TimeUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

import org.joda.time.DateTime;

public class PbsScheduleGridStationLayoutView {

    private static final String TAG = "PbsScheduleGrid";

    private final Context mContext;
    private final String mScheduleCallSign;
    private final String mChannelId;
    private final LayoutInflater mLayoutInflater;
    /**
     * Day being shown. The day buttons and the picker change it, and each change triggers a new
     * load.
     */
    private DateTime mSelectedDate = DateTime.now();
    private DatePickerDialog mDatePickerDialog;

    private final TextView mDateCaptionTextView;
    private final Button mLeftButton;
    private final Button mRightButton;
    private final ProgressBar mProgressBar;
    private final ScrollView mScrollView;
    private final LinearLayout mTimeSheet;
    private final LinearLayout mProgramSheet;
    private final View mEmptyView;
    private final SimpleTextBar mNavBar;

    private final View mView;

    private ProgramSheetAdapter mProgramAdapter;
    /**
     * Row currently painted with the highlight colour, so its stripe colour can be restored when
     * the highlight moves.
     */
    private View mPreviousHighlighedView;
    private final int mHighlightBgColor;
    private final int mEvenBackgroundColor;
    private final int mOddBackgroundColor;

    /**
     * Pending schedule load. It is disposed before a new one starts.
     */
    private Disposable mRequest;
    private Schedule mSchedule;
    private final Handler mHandler = new Handler();
    private final ScheduleManager mScheduleManager;
    private StationLayoutAdapter mStationLayoutAdapter;

    /**
     * Runs at the start time of the next program. It moves the highlight, then schedules itself
     * again for the program after that, but only while the grid still shows today.
     */
    private final Runnable mDoScrollBack = new Runnable() {
        public void run() {
            if (isToday() && mProgramAdapter != null) {
                highlightCurrentProgram();
                List<Listing> listings = getListings();
                int nextProgramIndex = mProgramAdapter.getCurrentProgramIndex() + 1;
                // A start already past would fire at once and repeat without end.
                if (nextProgramIndex < listings.size() && listings.get(nextProgramIndex).dateTime.isAfterNow()) {
                    long millis = listings.get(nextProgramIndex).dateTime.getMillis();
                    Scheduler.getDefault().scheduleAtTime(LiveFragment.SCHEDULER_TOKEN, mDoScrollBack, millis);
                }
            }
        }
    };

    public PbsScheduleGridStationLayoutView(Context context, String scheduleCallSign, String channelId, Integer numberOfDays) {
        mContext = context;
        mScheduleCallSign = scheduleCallSign;
        mChannelId = channelId;
        mScheduleManager = new ScheduleManager(scheduleCallSign, numberOfDays);
        mLayoutInflater = LayoutInflater.from(context);

        // Inflated without a parent. The same view is handed out by every prepareView call.
        View view = mLayoutInflater.inflate(R.layout.pbs_grid_station_layout, null);

        mDateCaptionTextView = (TextView) view.findViewById(R.id.date_caption);
        mLeftButton = (Button) view.findViewById(R.id.left_button);
        mRightButton = (Button) view.findViewById(R.id.right_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        mTimeSheet = (LinearLayout) view.findViewById(R.id.time_sheet);
        mProgramSheet = (LinearLayout) view.findViewById(R.id.program_sheet);
        mEmptyView = view.findViewById(android.R.id.empty);
        mNavBar = Ui.find(view, R.id.navigation_bar);

        mView = view;

        Resources resources = mContext.getResources();
        mHighlightBgColor = resources.getColor(R.color.pbs_grid_current_program_highlight);
        mEvenBackgroundColor = resources.getColor(R.color.pbs_grid_even_list_item);
        mOddBackgroundColor = resources.getColor(R.color.pbs_grid_odd_list_item);

        setupViews();
        // Loading begins as soon as the object is built, for the current date.
        loadSchedule();
    }

    /**
     * Ignores convertView and parent and always returns the one inflated view. The highlight is
     * refreshed each time, since the current program may have changed since the last call.
     */
    public View prepareView(View convertView, ViewGroup parent) {
        if (mSchedule != null) {
            highlightCurrentProgram();
        }

        if (mStationLayoutAdapter != null) {
            LinearLayout stationLayouts = Ui.find(mView, R.id.station_layouts);
            mStationLayoutAdapter.populateAtopOf(stationLayouts);
        }

        return mView;
    }

    private void setupViews() {
        mDateCaptionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based and Joda's is one-based, hence the +1
                        // here and the -1 below.
                        mSelectedDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
                        loadSchedule();
                    }
                }, mSelectedDate.getYear(), mSelectedDate.getMonthOfYear() - 1, mSelectedDate.getDayOfMonth());

                mDatePickerDialog.show();
            }
        });

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSelectedDate = mSelectedDate.minusDays(1);
                loadSchedule();
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSelectedDate = mSelectedDate.plusDays(1);
                loadSchedule();
            }
        });

        mNavBar.setListener(new SimpleTextBar.OnItemClickListener() {
            public void onItemClick(int position) {
                // Navigation bar position 0 jumps to the current program and position 1 to prime
                // time. Other positions do nothing.
                if (position == 0) {
                    highlightCurrentProgram();
                } else if (position == 1) {
                    scrollToPrimitime();
                }
            }
        });
    }

    private void loadSchedule() {
        // Caption pattern: abbreviated weekday, abbreviated month, day of month and year.
        mDateCaptionTextView.setText(mSelectedDate.toString("E MMM d, y"));
        asynLoadSchedule();
    }

    private void asynLoadSchedule() {
        showLoading();

        if (mRequest != null) {
            // Disposing the earlier request stops a response for a previously selected day from
            // arriving after the newer one.
            mRequest.dispose();
        }

        mRequest = mScheduleManager.loadScheduleWithImages(mSelectedDate)
            .subscribe(this::onRequestSuccess, this::onRequestFailure);
    }

	public void onRequestSuccess(Schedule schedule) {
        hideLoading();
        // A null schedule keeps the previously loaded schedule and only shows the error toast. The
        // scroll view stays hidden from showLoading.
        if (schedule != null) {
            mSchedule = schedule;
            updateViews();
        } else {
            showGenericError();
        }
	}

	public void onRequestFailure(Throwable e) {
		hideLoading();
		showGenericError();
	}

	private void showLoading() {
		mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
	}

    private void hideLoading() {
        mProgressBar.setVisibility(View.GONE);
    }

	private void showGenericError() {
		App.toast(mContext.getString(R.string.pbs__schedule_failed_to_load_schedule));
	}

	private void updateViews() {
        if (mSchedule == null)
            return;

        List<Listing> listings = getListings();

        mTimeSheet.removeAllViews();
        mProgramSheet.removeAllViews();

        // With no listings the adapter is cleared, so highlight, prime-time scroll and
        // mDoScrollBack all do nothing.
        if (LangUtils.isEmpty(listings)) {
            mProgramAdapter = null;
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            TimeSheetAdapter timeSheetAdapter = new TimeSheetAdapter(mTimeSheet, listings);
            for (int i = 0; i < timeSheetAdapter.getCount(); i++) {
                mTimeSheet.addView(timeSheetAdapter.getView(i));
            }

            mProgramAdapter = new ProgramSheetAdapter(mProgramSheet, mScheduleCallSign, mChannelId, listings);
            for (int i = 0; i < mProgramAdapter.getCount(); i++) {
                mProgramSheet.addView(mProgramAdapter.getView(i));
            }
            highlightCurrentProgram();

            int actualProgramIndex = mProgramAdapter.getCurrentProgramIndex();
            int nextProgramIndex = actualProgramIndex + 1;
            // Times the first move of the highlight for the start of the program after the current
            // one. When it runs, mDoScrollBack checks whether the day is still today.
            if (nextProgramIndex < listings.size()) {
                Listing nextProgram = listings.get(nextProgramIndex);
                long millis = nextProgram.dateTime.getMillis();
                Scheduler.getDefault().scheduleAtTime(LiveFragment.SCHEDULER_TOKEN, mDoScrollBack, millis);
            }

            mScrollView.setVisibility(View.VISIBLE);
        }
	}

	private List<Listing> getListings() {
        return mSchedule.searchFeedListingsByShortName(mChannelId);
	}

    /**
     * Paints the current program's row and scrolls to it when the loaded schedule is for today;
     * otherwise scrolls to the top. The row index allows for extra leading rows in the program
     * sheet. For example, 21 children and 20 listings give an offset of 1, so program index 3 is
     * child 4.
     */
    private void highlightCurrentProgram() {
        if (isToday() && mProgramAdapter != null) {
            int currentProgramIndex = mProgramAdapter.getCurrentProgramIndex();

            if (mPreviousHighlighedView != null) {
                // The parity comes from the previously highlighted row's own program index.
                int previousIndex = mProgramSheet.indexOfChild(mPreviousHighlighedView) - (mProgramSheet.getChildCount() - getListings().size());
                // Even and odd program indexes get alternating stripe colours, matching the
                // stripes the rows had before being highlighted.
                int backgroundColor = (previousIndex % 2 == 0) ? mEvenBackgroundColor : mOddBackgroundColor;
                mPreviousHighlighedView.setBackgroundColor(backgroundColor);
            }

            // A leading offset row, when the adapter adds one, comes before the first program.
            View currentHighlightedView = mProgramSheet.getChildAt(currentProgramIndex + mProgramSheet.getChildCount() - getListings().size());
            currentHighlightedView.setBackgroundColor(mHighlightBgColor);
            mPreviousHighlighedView = currentHighlightedView;
            smoothScrollToCurrentProgram();
        } else {
            smoothScrollToTop();
        }
    }

    private void scrollToPrimitime() {
        if (mProgramAdapter == null) {
            return;
        }
        int y = mProgramAdapter.getPrimetimeOffset();
        smoothScrollTo(y);
    }

    private void smoothScrollToTop() {
        smoothScrollTo(0);
    }

    private void smoothScrollToCurrentProgram() {
        int y = mProgramAdapter.getCurrentProgramOffset();
        smoothScrollTo(y);
    }

    /**
     * Posting to the handler delays the scroll to a later pass of the main loop, after views just
     * added have a chance to be laid out.
     */
    private void smoothScrollTo(final int y) {
        mHandler.post(new Runnable() {
            public void run() {
                mScrollView.smoothScrollTo(0, y);
            }
        });
    }

    /**
     * Checks the loaded schedule's date, not mSelectedDate, so it stays false until the new day
     * has loaded.
     */
    private boolean isToday() {
        return (mSchedule != null) && TimeUtils.isToday(mSchedule.getDate());
    }

    /**
     * Uses the first grid-schedule layout of the station. It is drawn above the grid on the next
     * prepareView call, and the method returns this for chaining.
     */
    public PbsScheduleGridStationLayoutView withExtraLayouts(Station station) {
        mStationLayoutAdapter = new StationLayoutAdapter(mContext, station,
            CollectionUtils.filterFirst(station.getStationLayouts(), StationLayout.IS_GRID_SCHEDULE));
        return this;
    }
}
