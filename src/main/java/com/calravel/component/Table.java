/*
 * A horizontally scrolling five-day timeline of 15-minute cells, each CELL_WIDTH pixels wide,
 * whose x positions map to clock times relative to startTime, today's local midnight. It hosts a
 * TableContent view that draws the header and one row of cells at the current scroll offset, and
 * that view is redrawn on every scroll change. While the table is visible, a background Timer asks
 * once a second for a smooth scroll that centers the current time. Touch gestures seen by the
 * GestureDetector stamp moveTime under moveLock, which holds off that auto-scroll until
 * SCROLL_TO_CURRENT_POSITION_TIMEOUT has passed. The table also owns the shared paints and
 * backgrounds that cells read when drawing.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.calravel.R;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.LogUtils;
import com.calravel.utils.UiUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for Table
 *
 */
public class Table extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    public static final int CELL_BORDER_COLOR = 0xff888888;
    public static final int SELECTED_CELL_BORDER_COLOR = 0xff888888;
    public static final int ROW_BACKGROUND_COLOR = 0xffffffff;
    public static final int SELECTED_ROW_BACKGROUND_COLOR = 0xffffffff;

    /**
     * Duration of one cell is 15 minutes
     */
    public static final int CELL_DURATION = 15;

    /**
     * Number of displayed table pages. Each page is a day.
     */
    public static final int DAYS_TO_SHOW = 5;

    /**
     * Sizes in pixels, converted from dip
     */
    public static final int HEADER_HEIGHT = UiUtils.dp2px(20);
    public static final int HEADER_TEXT_SIZE = UiUtils.dp2px(13);
    public static final int CELL_WIDTH = UiUtils.dp2px(70);
    public static final int CELL_HEIGHT = UiUtils.dp2px(60);
    public static final int CELL_TEXT_PADDING_TOP = UiUtils.dp2px(45);

    /**
     * 24 * 60 / 15 = 96 cells per day; five days give 480 cells, so MAX_WIDTH is 480 cell widths.
     */
    public static final int CELL_PER_DAY = 24 * 60 / CELL_DURATION;
    public static final int CELL_TOTAL_COUNT = CELL_PER_DAY * DAYS_TO_SHOW;
    public static final int MAX_WIDTH = CELL_WIDTH * CELL_TOTAL_COUNT;
    /**
     * The x of startTime lies 192 cell widths in, two whole days of cells, so the content covers
     * the two days before today, today, and the two days after.
     */
    public static final int START_TIME_POSITION = CELL_WIDTH * CELL_PER_DAY * 2;

    public static final int MAX_RANGE_FOR_FIRST_CELL = CELL_PER_DAY;

    public static final int STATION_TEXT_SIZE = UiUtils.dp2px(16);

    /* We will not automatically scroll to current position after this timeout since user scrolls the table */
    public static final int SCROLL_TO_CURRENT_POSITION_TIMEOUT = 5000;

    private final static String TAG = "Table";
    private volatile boolean initialized = false;

    /**
     * Runs scrollToCurrentPosition on its own thread while the table is visible; it is null while
     * the table is hidden or detached.
     */
    private Timer updateTimer;
    private Paint rowBackgroundPaint;
    private Paint selectedRowBackgroundPaint;
    private Paint cellBorderPaint;

    private TableContent tableContent;
    private TableHeader header;
    /**
     * Midnight of the current day. It is volatile because the timer thread may replace it in
     * scrollToCurrentPosition while the UI thread reads it for position math.
     */
    private volatile Calendar startTime;
    private Calendar updateStartTime;
    /**
     * Time in ms from which the auto-scroll timeout is counted; 0 means no recent gesture. It is
     * guarded by moveLock because gesture callbacks and the timer thread both touch it.
     */
    private long moveTime;
    private final Object moveLock = new Object();
    private float deceleration;
    private Paint stationPaint;
    private Paint selectedStationPaint;
    ColorDrawable mActiveBackground;
    ColorDrawable mInactiveBackground;
    private Paint mTextPaint;
    private Paint mSelectedTextPaint;
    private Paint mSelectedCellBorderPaint;
    private GestureDetector gestureScanner;
    int visibleCellsCount;



    public Table(Context context) {
        super(context);
        init(context);
    }

    public Table(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Table(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);

        mActiveBackground = new ColorDrawable(getResources().getColor(R.color.active_schedule_bg_color));
        mInactiveBackground = new ColorDrawable(getResources().getColor(R.color.inactive_schedule_bg_color));
        // A deceleration in pixels per second squared, built from screen density and the
        // platform's scroll friction. onFlingAction divides the fling velocity by it to estimate
        // how long a fling lasts.
        deceleration = getResources().getDisplayMetrics().density * 160.0f * 386.0878f * ViewConfiguration.getScrollFriction();

        // Receives this view's touches from onTouchEvent so that onScroll and onFling can record
        // user movement.
        gestureScanner = new GestureDetector(context, this);

        // startTime must be set before any position math such as getPosition runs.
        setStartTime();
        updateStartTime = Calendar.getInstance();
        //truncate to minutes
        updateStartTime.set(updateStartTime.get(Calendar.YEAR), updateStartTime.get(Calendar.MONTH), updateStartTime.get(Calendar.DAY_OF_MONTH), updateStartTime.get(Calendar.HOUR_OF_DAY), updateStartTime.get(Calendar.MINUTE), 0);
        updateStartTime.set(Calendar.MILLISECOND, 0);

        header = new TableHeader(this);
        // The content's onDraw calls getHeader(), so header has to exist before the first draw.
        tableContent = new TableContent(getContext(), this);
        tableContent.setLongClickable(true);
        tableContent.setBackgroundColor(Color.BLACK);
        addView(tableContent);

        stationPaint = new Paint();
        stationPaint.setAntiAlias(true);
        stationPaint.setColor(getResources().getColor(R.color.schedule_station_name_text_color));
        stationPaint.setTextSize(STATION_TEXT_SIZE);

        selectedStationPaint = new Paint();
        selectedStationPaint.setAntiAlias(true);
        selectedStationPaint.setColor(getResources().getColor(R.color.schedule_station_name_text_color));
        selectedStationPaint.setTextSize(STATION_TEXT_SIZE);
        selectedStationPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(getResources().getColor(R.color.inactive_program_text_color));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.inactiveScheduleProgramTextSize));
        mTextPaint.setTypeface(Typeface.defaultFromStyle(getResources().getInteger(R.integer.inactiveScheduleProgramTextStyle)));
        mTextPaint.setStrokeWidth(2.0f);

        rowBackgroundPaint = new Paint();
        rowBackgroundPaint.setColor(ROW_BACKGROUND_COLOR);

        mSelectedTextPaint = new Paint();
        mSelectedTextPaint.setAntiAlias(true);
        mSelectedTextPaint.setColor(getResources().getColor(R.color.active_program_text_color));
        mSelectedTextPaint.setTextSize(getResources().getDimension(R.dimen.activeScheduleProgramTextSize));
        mSelectedTextPaint.setTypeface(Typeface.defaultFromStyle(getResources().getInteger(R.integer.activeScheduleProgramTextStyle)));
        mSelectedTextPaint.setStrokeWidth(2.0f);

        selectedRowBackgroundPaint = new Paint();
        selectedRowBackgroundPaint.setColor(SELECTED_ROW_BACKGROUND_COLOR);

        cellBorderPaint = new Paint();
        cellBorderPaint.setColor(CELL_BORDER_COLOR);
        cellBorderPaint.setStrokeWidth(1f);
        mSelectedCellBorderPaint = new Paint();
        mSelectedCellBorderPaint.setColor(getResources().getColor(R.color.schedule_border_color));
        mSelectedCellBorderPaint.setStrokeWidth(1f);
        mSelectedCellBorderPaint.setStyle(Paint.Style.STROKE);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The extra cell covers the partial cell that appears when the scroll is off a cell
        // boundary. Example: a width of exactly 7 cells gives 7 + 1 = 8, since a half-cell offset
        // touches 8 cells.
        visibleCellsCount = (int) (Math.ceil(((double) w) / ((double) CELL_WIDTH)) + 1);
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            // Any running timer is cancelled first, so repeated VISIBLE events keep a single
            // timer.
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = new Timer();
            // The first tick comes after 2300 ms and then one every 1000 ms. The task runs on the
            // Timer's own thread, which is why scrollToCurrentPosition hands the scroll to the UI
            // handler.
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scrollToCurrentPosition();

                }
            }, 2300, 1000);
        } else {
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = null;
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticks once the view leaves the window.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // TableContent draws its row from the current scrollX, so every scroll needs a redraw.
        tableContent.invalidate();
    }

    public int getTableHeight() {
        // Before layout the height is 0, so one header plus one cell row is used instead;
        // TableContent centers its content with this value.
        return getHeight() != 0 ? getHeight() : CELL_HEIGHT + HEADER_HEIGHT;
    }

    public int getCurrentCellPosition() {
        int position = getPosition(new Date());
        // Rounds the current time's x down to its cell's left edge. Example: with a 140 px cell, x
        // = 1000 gives 1000 - 20 = 980.
        return position - position % CELL_WIDTH;
    }

    private void setStartTime() {
        // Truncates the current time to local midnight.
        Calendar start = Calendar.getInstance();
        start.set(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        startTime = start;
    }

    public void invalidateTable() {
        LogUtils.d(TAG, "Invalidate Table");
        initialized = true;
    }

    public void scrollToCurrentPosition() {
        // A null handler means the view is not attached, so nothing can be posted.
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        final long currentTime = System.currentTimeMillis();
        // Once more than a day has passed since startTime, it moves to the new midnight. Every
        // position then shifts, and the current time stays inside the five-day range.
        if (currentTime - startTime.getTimeInMillis() > TimeUtils.days(1)) {
            setStartTime();
        }
        //perform animated movement only if table scroll was not performed recent time
        synchronized (moveLock) {
            // Auto-scroll runs when no gesture is recorded or the last one, or its estimated fling
            // end, is more than 5000 ms old. Clearing moveTime afterwards lets later ticks scroll
            // without checking the old stamp again.
            if (moveTime == 0 || currentTime - moveTime > SCROLL_TO_CURRENT_POSITION_TIMEOUT) {
                handler.post(() -> {
                    // Centers the current time by scrolling to its x minus half the view width.
                    smoothScrollTo(getPosition(new Date()) - getTableWidth() / 2, getScrollY());
                    invalidate();
                });
                moveTime = 0;
            }
        }
    }

    private int getTableWidth() {
        int w = getWidth();
        // Falls back to the screen width before layout, when getWidth() is 0.
        return w == 0 ? getContext().getResources().getDisplayMetrics().widthPixels : w;
    }

    public void onMoveAction() {
        synchronized (moveLock) {
            moveTime = System.currentTimeMillis();
        }
    }

    public void onFlingAction(float velocity) {
        synchronized (moveLock) {
            moveTime = System.currentTimeMillis();
            // Adds the estimated fling duration in ms, so the timeout counts from when the fling
            // should stop. Example: 2000 px/s against 4000 px/s² adds 500 ms.
            moveTime += Math.round(1000 * velocity / deceleration);
        }
    }

    public int getFirstVisibleCellX() {
        int scrollX = getScrollX();
        // The left edge of the cell under the view's left border.
        return scrollX - scrollX % CELL_WIDTH;
    }

    public long getTimeMs(int position) {
        // Inverse of getPosition using integer division, so results are whole minutes truncated
        // toward zero. Example: one cell width past START_TIME_POSITION gives 15 minutes after
        // midnight, and positions before it give negative minutes on earlier days.
        int minutesAfterStart = (position - START_TIME_POSITION) * CELL_DURATION / CELL_WIDTH;
        return startTime.getTimeInMillis() + TimeUtils.minutes(minutesAfterStart);
    }

    public int getPosition(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Minutes since startTime times cells per minute. Example: 06:00 is 360 minutes, or 24
        // cells, so x = START_TIME_POSITION + 24 * CELL_WIDTH.
        return (int) ((calendar.getTimeInMillis() - startTime.getTimeInMillis()) / 60000.0 * CELL_WIDTH / CELL_DURATION + START_TIME_POSITION);
    }

    public TableHeader getHeader() {
        return header;
    }

    public TableAdapter getAdapter() {
        return tableContent.getAdapter();
    }

    public void setAdapter(TableAdapter adapter) {
        tableContent.setAdapter(adapter);
        // TableContent switches to its fixed full width only once it has an adapter, so it must be
        // measured again.
        tableContent.requestLayout();
    }

    public TableContent getTableContent() {
        return tableContent;
    }

    public boolean isInitialized() {
        return initialized;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only horizontal speed matters for this view, and the duration estimate needs a
        // magnitude, so the sign is dropped.
        onFlingAction(Math.abs(velocityX));
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        onMoveAction();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can stamp moveTime. Its result is ignored, and
        // the scroll view still does the actual scrolling.
        gestureScanner.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public Paint getSelectedTextPaint() {
        return mSelectedTextPaint;
    }

    public Paint getSelectedCellBorderPaint() {
        return mSelectedCellBorderPaint;
    }

    public int getTextPaddingTop() {
        return CELL_TEXT_PADDING_TOP;
    }

}
