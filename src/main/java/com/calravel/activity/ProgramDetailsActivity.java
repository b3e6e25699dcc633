/*
 * Shows the segments of one program a period at a time: a day, week, month or year, or all
 * together for SEPARATE grouping. Previous and next arrows page through the periods, and a search
 * box filters the list. Each load runs off the main thread through reloadWith: it either fetches a
 * direct feed URL or asks the stations service for a date range, merges the result into
 * mSegmentList, then calls updateScreen on the main thread. The page bounds mStartDate/mEndDate
 * and the requested span mSegmentListStartDate/mSegmentListEndDate are shared by the arrow
 * handlers, fetchIfNeeded and the date header. A load still running at onStop is cancelled and run
 * again at onStart.
 */
package com.calravel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.google.common.collect.Ordering;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.MultipleSegmentAdapter;
import com.calravel.component.SingleSegmentAdapter;
import com.calravel.model.LiveFeeds;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Program.ProgramGroupingStyle;
import com.calravel.rbm.data.Segment;
import com.calravel.refactoring.persistence.mem.MemoryStorage;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.TemporalAdjusters;

public class ProgramDetailsActivity extends BaseActivity {
    private static final String TAG = "ProgramDetailsActivity";
    /**
     * Intent extra key; start writes the program under it and onCreate reads it back.
     */
    private static final String SELECTED_PROGRAM = "selectedProgram";
    ListView mListView;
    /**
     * Segments on the current page, refilled by createDisplayData from mSegmentList; also handed
     * to the audio service when an item is clicked.
     */
    final ArrayList<Segment> mDisplayList = new ArrayList<>(35);
    Program mProgram;
    /**
     * Every segment loaded so far, without duplicates; the date-range load keeps it sorted newest
     * air date first, ties by position. It is filled on the io thread and read on the main thread,
     * so the date-range merge and both arrow handlers lock on it.
     */
    private final ArrayList<Segment> mSegmentList = new ArrayList<>(35);
    /**
     * First and last day of the page on screen, derived from the grouping style by
     * calculateFirstDayOfDate and calculateLastDay.
     */
    private LocalDate mStartDate;
    private LocalDate mEndDate;
    /**
     * Date span already requested from the stations service. Both bounds start five years ahead of
     * today, so the first date-range load pulls the start down to its own start date, while the
     * end only moves if a load reaches past it.
     */
    private LocalDate mSegmentListStartDate;
    private LocalDate mSegmentListEndDate;
    private final Calendar mLastSegmentDate = Calendar.getInstance();
    private final Calendar mCurrentDate = Calendar.getInstance();
    private ProgressBar mProgressBar;
    private Button mPrevDateButton;
    private Button mNextDateButton;
    private TextView mCurrentDateView;
    private View mDatePanelView;

    /**
     * True until the first updateListView run ends; while true, a finished load also installs the
     * click listener, searches back for a non-empty page and picks the adapter type.
     */
    private boolean mFirstPeriod = true;
    private final Map<Date, List<Segment>> mDateSegments = Collections.synchronizedMap(new HashMap<>());
    /**
     * Text row placed first in the list for DAY grouping; a click on it plays the page from its
     * first segment.
     */
    private String mPlayAllItem;
    /**
     * The running load and the Action it runs, kept so onStop can cancel it and onStart can run it
     * again when mLoadInterrupted says it was cut off.
     */
    private Disposable currentRequest;
    private Action currentAction;
    private boolean mLoadInterrupted;


    /**
     * Tints a navigation button while pressed and turns the release into a click. It returns true
     * for all events, so the button's own touch handling never runs and clicks come only from
     * performClick on ACTION_UP.
     */
    View.OnTouchListener onNavigationButtonTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button button = (Button) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    button.getBackground().setColorFilter(getResources().getColor(R.color.active_navigation_buttons), PorterDuff.Mode.MULTIPLY);
                    break;
                case MotionEvent.ACTION_UP:
                    button.getBackground().setColorFilter(getResources().getColor(R.color.inactive_navigation_buttons), PorterDuff.Mode.MULTIPLY);
                    v.performClick();
                    break;
            }
            return true;
        }
    };

    /**
     * The program must travel as an extra, since onCreate reads it back without a null check.
     */
    public static void start(Context context, Program program) {
        Intent intent = new Intent(context, ProgramDetailsActivity.class);
        intent.putExtra(SELECTED_PROGRAM, program);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base setup, no views or loads are
        // created.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.layout_program_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle throws here, so the activity has to be started through start.
        mProgram = (Program) extras.get(SELECTED_PROGRAM);
        getSupportActionBar().setTitle(mProgram.getTitle());
        mProgressBar = findViewById(R.id.progress_bar);
        // The date panel goes first: initList starts a load, and subscribing runs onLoadingStart
        // at once on this thread, which disables the arrow buttons looked up here.
        initDatePanel();
        initList();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // follows each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The cast expects whichever adapter is installed to be Filterable; before the
                // first load no adapter is set, so typing does nothing.
                ListAdapter adapter = getListAdapter();
                if (adapter != null) {
                    ((Filterable) adapter).getFilter().filter(newText);
                }
                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Checked before cancelling, because cancelling marks the request disposed and the flag
        // would then always read false.
        mLoadInterrupted = currentRequest != null && !currentRequest.isDisposed();
        cancelCurrentRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mLoadInterrupted) {
            mLoadInterrupted = false;
            // Runs the exact load that was cut off; both merges in loadSegments skip segments
            // already present, so a repeat does not duplicate rows.
            reloadWith(currentAction);
        }
    }


    ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    /**
     * Oldest bound for a backward fetch. It takes the last element of mSegmentList, which after a
     * date-range load is the oldest air date, goes back a span set by the grouping style, and
     * snaps to that period's first day. For MONTH grouping, an oldest segment on the 17th becomes
     * the 1st of the month four months earlier. The list must not be empty, or the index is -1 and
     * get throws.
     */
    private LocalDate startDateLimitForEarlierSegments() {
        LocalDate startDate = toLocalDate(mSegmentList.get(mSegmentList.size() - 1).getAirDate());
        switch (mProgram.getGroupingStyle()) {
            case DAY:
                startDate = startDate.minusMonths(1);
                break;
            case WEEK:
                startDate = startDate.minusMonths(1);
                break;
            case MONTH:
                startDate = startDate.minusMonths(4);
                break;
            case YEAR:
                startDate = startDate.minusYears(4);
                break;
        }
        return calculateFirstDayOfDate(startDate, mProgram.getGroupingStyle());
    }

    /**
     * Forward fetches stop at the end of the span already requested.
     */
    private LocalDate endDateLimitForLaterSegments() {
        return mSegmentListEndDate;
    }

    private void initList() {
        mListView = findViewById(R.id.list);
        showProgress();
        Resources resources = getResources();
        mPlayAllItem = resources.getString(R.string.play_entire_show);

        // The first page is the period containing today; for WEEK grouping that is Monday to
        // Sunday of the current week.
        mStartDate = ProgramDetailsActivity.calculateFirstDayOfDate(LocalDate.now(), mProgram.getGroupingStyle());
        mEndDate = ProgramDetailsActivity.calculateLastDay(mStartDate, mProgram.getGroupingStyle());

        // Sentinel bounds in the future; loadSegments only ever widens them, so the first real
        // request becomes the new start.
        mSegmentListStartDate = LocalDate.now().plusYears(5);
        mSegmentListEndDate = mSegmentListStartDate;
        // A direct feed with a non-empty URL is fetched whole instead of by date.
        if (mProgram.isDirectFeed() && LangUtils.isNotEmpty(mProgram.getDirectFeedUrl())) {
            reloadSegments(mProgram.getDirectFeedUrl());
        } else {
            // DAY, WEEK and MONTH programs request one extra month before the page, so the
            // previous month's segments are already in memory when updateListView searches
            // backward for a non-empty page; YEAR and SEPARATE request just the page. For MONTH
            // grouping that is the 1st of last month through the last day of this month.
            LocalDate startDate = ProgramGroupingStyle.DAY != mProgram.getGroupingStyle() &&
                    ProgramGroupingStyle.WEEK != mProgram.getGroupingStyle() &&
                    ProgramGroupingStyle.MONTH != mProgram.getGroupingStyle() ? mStartDate : mStartDate.minusMonths(1);
            reloadSegments(startDate, mEndDate);
        }
    }

    private void reloadSegments(String url) {
        reloadWith(() -> loadSegments(url));
    }

    private void reloadSegments(LocalDate sDate, LocalDate eDate) {
        reloadWith(() -> loadSegments(sDate, eDate));
    }

    /**
     * Cancels any load in flight, records the action for onStart, then runs it on the io scheduler
     * and delivers the result to the main thread. onLoadingStart runs as soon as subscribe is
     * called, and onLoadingFinish runs after success or error. Only success reaches updateScreen;
     * errors are logged and the screen is left as it was.
     */
    private void reloadWith(Action action) {
        cancelCurrentRequest();
        currentAction = action;
        currentRequest = Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> onLoadingStart())
                .doOnTerminate(() -> onLoadingFinish())
                .subscribe(() -> updateScreen(), e -> Log.i(TAG, "Error loading programs", e));
    }

    private void cancelCurrentRequest() {
        if (currentRequest != null && !currentRequest.isDisposed()) currentRequest.dispose();
    }

    /**
     * Runs on the io thread; a bad URL string throws here and ends in the error log of reloadWith.
     * Segments are added when equals finds no match, and this path neither sorts the list nor
     * moves the requested-span bounds.
     */
    private void loadSegments(String url) throws MalformedURLException {
        List<Segment> newsFeed = LiveFeeds.fetchNews(new URL(url), null, 0, null, null, null);
        for (Segment segment : newsFeed) {
            segment.setProgram(mProgram);
            if (!mSegmentList.contains(segment)) {
                mSegmentList.add(segment);
            }
        }
        Log.i(TAG, "segments size: " + mProgram.getSegments().size());
    }

    /**
     * Runs on the io thread. The returned program's grouping style replaces the current one, with
     * DAY passed to LangUtils.check as the fallback, so the style the screen pages by can change
     * after a load.
     */
    private void loadSegments(LocalDate sDate, LocalDate eDate) {
        Program program = getStationsService().getOnDemandProgramSegments(mProgram.getId(), toDate(sDate), toDate(eDate));
        if (program != null && program.getSegments() != null) {
            ProgramGroupingStyle grpStyle = program.getGroupingStyle();
            mProgram.setGroupingStyle(LangUtils.check(grpStyle, ProgramGroupingStyle.DAY));
            Log.i(TAG, "segments size: " + mProgram.getSegments().size());
            // Held while merging and sorting, so an arrow tap, which locks the same list, never
            // sees a half-merged or half-sorted list.
            synchronized (mSegmentList) {
                for (Segment segment : program.getSegments()) {
                    segment.setProgram(mProgram);
                    boolean addSegment = true;
                    for (Segment newSegment : mSegmentList) {
                        // Duplicates are matched by id, so a segment already loaded keeps its
                        // first copy; each new segment is checked against the whole list.
                        if (segment.getId().compareTo(newSegment.getId()) == 0) {
                            addSegment = false;
                            break;
                        }
                    }
                    if (addSegment) {
                        mSegmentList.add(segment);
                    }
                }
                // Newest air date first, because compareByAirDate compares in reverse, then
                // ascending position among segments with the same air time.
                Collections.sort(mSegmentList, Ordering.from((Segment first, Segment second) -> compareByAirDate(first, second)).compound((first, second) -> compareByPosition(first, second)));
            }
        }
        // The requested span widens even when the service returned nothing, so fetchIfNeeded
        // treats that range as covered.
        if (eDate.isAfter(mSegmentListEndDate)) {
            mSegmentListEndDate = eDate;
        }
        if (sDate.isBefore(mSegmentListStartDate)) {
            mSegmentListStartDate = sDate;
        }
    }

    private void updateScreen() {
        // The click listener is set once, on the first successful load.
        if (mFirstPeriod) {
            initOnClickListener();
            mDateSegments.clear();
        }
        updateListView();
    }

    private void onLoadingFinish() {
        hideProgress();
        setNavigationEnabled(true);
    }

    private void onLoadingStart() {
        showProgress();
        setNavigationEnabled(false);
    }

    private void setNavigationEnabled(boolean flag) {
        setEnableStateForButton(flag, mPrevDateButton);
        setEnableStateForButton(flag, mNextDateButton);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps segments whose air date formats to the same text as the given date, so the pattern
     * sets the bucket: with "MM yyyy" any two days of one month match. Order follows mSegmentList.
     */
    private ArrayList<Segment> findSegments(DateFormat format, Date date) {
        ArrayList<Segment> filteredSegments = new ArrayList<>();
        String dateKey = format.format(date);
        for (final Segment segment : mSegmentList) {
            if (dateKey.equalsIgnoreCase(format.format(segment.getAirDate()))) {
                filteredSegments.add(segment);
            }
        }
        return filteredSegments;
    }

    /**
     * Rebuilds the page from mSegmentList. DAY, MONTH and YEAR match by formatted date, WEEK keeps
     * air dates from mStartDate to mEndDate inclusive, and SEPARATE or any other style shows every
     * loaded segment.
     */
    private void createDisplayData() {
        mDisplayList.clear();
        switch (mProgram.getGroupingStyle()) {
            case DAY:
                SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd");
                mDisplayList.addAll(findSegments(formatDay, toDate(mStartDate)));
                break;
            case WEEK:
                ArrayList<Segment> filteredSegments = new ArrayList<>();
                SimpleDateFormat formatWeek = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
                for (Segment segment : mSegmentList) {
                    LocalDate segmentDate = toLocalDate(segment.getAirDate());
                    boolean outOfRange = (mStartDate.isAfter(segmentDate) || mEndDate.isBefore(segmentDate));
                    if (!outOfRange) {
                        filteredSegments.add(segment);
                    }
                }
                mDisplayList.addAll(filteredSegments);
                break;
            case MONTH:
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM yyyy");
                mDisplayList.addAll(findSegments(formatMonth, toDate(mStartDate)));
                break;
            case YEAR:
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                mDisplayList.addAll(findSegments(formatYear, toDate(mStartDate)));
                break;
            case SEPARATE:
            default:
                mDisplayList.addAll(mSegmentList);
                break;
        }
    }


    /**
     * On the first period, if the current page is empty but earlier segments exist, it steps back one
     * period at a time until a page has segments. This way the screen opens on the most recent
     * non-empty period. Only after that is the adapter style picked: single for SEPARATE, multiple
     * otherwise.
     */
    private void updateListView() {
        createDisplayData();
        if (mFirstPeriod) {
            // The loop ends: it steps back only while some segment lies on or before the page's
            // end, and moving back one contiguous period at a time reaches that segment's page.
            // SEPARATE never enters, since its page holds every segment.
            while (LangUtils.isEmpty(mDisplayList) && LangUtils.isNotEmpty(mSegmentList) && hasSegmentOnOrBefore(mEndDate)) {
                switch (mProgram.getGroupingStyle()) {
                    case DAY:
                        mStartDate = mStartDate.minusDays(1);
                        break;
                    case WEEK:
                        mStartDate = mStartDate.minusWeeks(1);
                        break;
                    case MONTH:
                        mStartDate = mStartDate.minusMonths(1);
                        break;
                    case YEAR:
                        mStartDate = mStartDate.minusYears(1);
                        break;
                }
                mEndDate = calculateLastDay(mStartDate, mProgram.getGroupingStyle());
                createDisplayData();
            }
            // Nothing is installed when the search found no segments, so the list stays without an
            // adapter.
            if (LangUtils.isNotEmpty(mDisplayList) && LangUtils.isNotEmpty(mSegmentList)) {
                if (mProgram.getGroupingStyle() == ProgramGroupingStyle.SEPARATE) {
                    mDatePanelView.setVisibility(View.GONE);
                    showSingleSegments(mDisplayList);
                } else {
                    mDatePanelView.setVisibility(View.VISIBLE);
                    showMultipleSegments(mDisplayList);
                }
            }
            mFirstPeriod = false;
        }
        // For paged styles the adapter is rebuilt for every page that has segments; an empty page
        // leaves the previous adapter showing.
        if (mProgram.getGroupingStyle() != ProgramGroupingStyle.SEPARATE) {
            if (LangUtils.isNotEmpty(mDisplayList)) {
                showCurrentSegments(mDisplayList);
            }
        }
    }

    /**
     * True when any loaded air date falls on or before the given date.
     */
    private boolean hasSegmentOnOrBefore(LocalDate date) {
        for (Segment segment : mSegmentList) {
            if (!toLocalDate(segment.getAirDate()).isAfter(date)) {
                return true;
            }
        }
        return false;
    }

    private void showSingleSegments(List<Segment> segments) {
        SingleSegmentAdapter adapter = new SingleSegmentAdapter(this, R.layout.item_segment, segments);
        mListView.setAdapter(adapter);
    }

    /**
     * Shows the date panel, refreshes the header and arrow visibility, then installs the page's
     * adapter.
     */
    private void showMultipleSegments(List<Segment> segments) {
        final View datePanel = this.findViewById(R.id.date_panel);
        if (datePanel instanceof RelativeLayout) {
            ((RelativeLayout) datePanel).setVisibility(View.VISIBLE);
        } else if (datePanel instanceof LinearLayout) {
            ((LinearLayout) datePanel).setVisibility(View.VISIBLE);
        }
        updateDateView();
        showCurrentSegments(segments);
    }


    private void initOnClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
                Context context = parent.getContext();
                // Remembers when this program was last opened, keyed by program id.
                MemoryStorage.Daos.programViewDate.put(mProgram.getId(), new Date());
                Object item = mListView.getAdapter().getItem(position);
                Segment segment = null;
                String imageUrl = mProgram.getProgramLogo();
                // The audio service receives the whole page before the clicked item is resolved.
                App.getAudioService().setOnDemandProgram(mProgram, mDisplayList, imageUrl);
                // The DAY play-all row is a String, not a Segment, so it falls back to the first
                // segment of the page; with an empty page a toast asks the user to pick again.
                if (item instanceof Segment) {
                    segment = (Segment) item;
                } else {
                    if (LangUtils.isNotEmpty(mDisplayList)) {
                        segment = mDisplayList.get(0);
                    }
                }
                if (segment == null) {
                    Toast.makeText(context, R.string.segment_details_activity_please_reselect_the_program, Toast.LENGTH_SHORT).show();
                } else {
                    new SegmentDetailsActivity.Launcher().segment(segment).start(context);
                }
            }
        });
    }


    /**
     * Moves the page back one period. If fetchIfNeeded started no load and the page is empty, it
     * scans mSegmentList newest first and jumps to the period of the first segment on or before
     * the new start. With DAY grouping, stepping from the 10th to an empty 9th when the next older
     * segment is on the 6th lands on the 6th. When a load was started, it picks the newest loaded
     * segment strictly before the start instead. With no candidate the old start is restored.
     */
    private void prevButtonTapped() {
        LocalDate startDate = mStartDate;
        switch (mProgram.getGroupingStyle()) {
            case DAY:
                mStartDate = mStartDate.minusDays(1);
                break;
            case WEEK:
                mStartDate = mStartDate.minusWeeks(1);
                break;
            case MONTH:
                mStartDate = mStartDate.minusMonths(1);
                break;
            case YEAR:
                mStartDate = mStartDate.minusYears(1);
                break;
        }
        mEndDate = calculateLastDay(mStartDate, mProgram.getGroupingStyle());
        // fetchIfNeeded also refills mDisplayList from the segments already loaded, which is what
        // the emptiness checks below read.
        boolean reloaded = fetchIfNeeded(false);
        if (!reloaded) {
            if (LangUtils.isEmpty(mDisplayList)) {
                Segment prevSegment = null;
                int i = -1;
                for (int j = 0; j < mSegmentList.size(); j++) {
                    LocalDate date = toLocalDate(mSegmentList.get(j).getAirDate());
                    if (!mStartDate.isBefore(date)) {
                        i = j;
                        break;
                    }
                }
                if (i >= 0) {
                    prevSegment = mSegmentList.get(i);
                    mStartDate = calculateFirstDayOfDate(toLocalDate(prevSegment.getAirDate()), mProgram.getGroupingStyle());
                } else {
                    mStartDate = startDate;
                }
            }
        } else {
            if (LangUtils.isEmpty(mDisplayList)) {
                Segment selectedSegment = null;
                for (Segment segment : mSegmentList) {
                    LocalDate date = toLocalDate(segment.getAirDate());
                    if (date.isBefore(mStartDate)) {
                        if (selectedSegment == null || date.isAfter(toLocalDate(selectedSegment.getAirDate()))) {
                            selectedSegment = segment;
                        }
                    }
                }
                if (selectedSegment != null) {
                    mStartDate = calculateFirstDayOfDate(toLocalDate(selectedSegment.getAirDate()), mProgram.getGroupingStyle());
                } else {
                    mStartDate = startDate;
                }
            }
        }
        // The page may have moved; its end follows its start.
        mEndDate = calculateLastDay(mStartDate, mProgram.getGroupingStyle());
        createDisplayData();
        updateDateView();
        // When a started load finishes, updateScreen redraws this page with the merged segments.
        updateListView();
    }

    /**
     * Mirror of prevButtonTapped going forward. Without a new load, an empty page jumps to the
     * period of the oldest segment on or after the new start, found by scanning mSegmentList from
     * its oldest end. When a load was started and the page is still empty, the old start is
     * restored and the page stays put.
     */
    private void nextButtonTapped() {
        LocalDate startDate = mStartDate;
        switch (mProgram.getGroupingStyle()) {
            case DAY:
                mStartDate = mStartDate.plusDays(1);
                break;
            case WEEK:
                mStartDate = mStartDate.plusWeeks(1);
                break;
            case MONTH:
                mStartDate = mStartDate.plusMonths(1);
                break;
            case YEAR:
                mStartDate = mStartDate.plusYears(1);
                break;
        }
        mEndDate = calculateLastDay(mStartDate, mProgram.getGroupingStyle());
        boolean reloaded = fetchIfNeeded(true);
        if (!reloaded) {
            if (LangUtils.isEmpty(mDisplayList)) {
                Segment nextSegment = null;
                int i = -1;
                for (int j = mSegmentList.size() - 1; j >= 0; j--) {
                    LocalDate date = toLocalDate(mSegmentList.get(j).getAirDate());
                    if (!mStartDate.isAfter(date)) {
                        i = j;
                        break;
                    }
                }
                if (i >= 0) {
                    nextSegment = mSegmentList.get(i);
                    mStartDate = calculateFirstDayOfDate(toLocalDate(nextSegment.getAirDate()), mProgram.getGroupingStyle());
                } else {
                    mStartDate = startDate;
                }
            }
        } else if (LangUtils.isEmpty(mDisplayList)) {
            mStartDate = startDate;
        }
        // The page may have moved; its end follows its start.
        mEndDate = calculateLastDay(mStartDate, mProgram.getGroupingStyle());
        updateDateView();
        updateListView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDatePanel() {
        mCurrentDate.setTime(mLastSegmentDate.getTime());
        mPrevDateButton = findViewById(R.id.button_prev_date);
        mPrevDateButton.getBackground().setColorFilter(getResources().getColor(R.color.inactive_navigation_buttons), PorterDuff.Mode.MULTIPLY);
        mPrevDateButton.setOnTouchListener(onNavigationButtonTouched);
        mPrevDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mSegmentList) {
                    prevButtonTapped();
                }
            }
        });
        mNextDateButton = findViewById(R.id.button_next_date);
        mNextDateButton.getBackground().setColorFilter(getResources().getColor(R.color.inactive_navigation_buttons), PorterDuff.Mode.MULTIPLY);
        mNextDateButton.setOnTouchListener(onNavigationButtonTouched);
        mNextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mSegmentList) {
                    nextButtonTapped();
                }
            }
        });
        mCurrentDateView = findViewById(R.id.program_date);
        mDatePanelView = findViewById(R.id.date_panel);
    }

    /**
     * Enabled buttons get the normal tint and disabled ones the disabled tint; it runs on every
     * load start and finish.
     */
    private void setEnableStateForButton(boolean enabled, Button button) {
        button.setEnabled(enabled);
        if (enabled) {
            button.getBackground().setColorFilter(getResources().getColor(R.color.inactive_navigation_buttons), PorterDuff.Mode.MULTIPLY);
        } else {
            button.getBackground().setColorFilter(getResources().getColor(R.color.disabled_navigation_buttons), PorterDuff.Mode.MULTIPLY);
        }
    }


    /**
     * Builds a fresh adapter each time; for DAY grouping position 0 holds the play-all text, so
     * adapter positions are one ahead of mDisplayList.
     */
    private void showCurrentSegments(List<Segment> displayList) {
        List<Object> segments = new ArrayList<>();
        if (mProgram.getGroupingStyle() == ProgramGroupingStyle.DAY) {
            segments.add(mPlayAllItem);
        }
        segments.addAll(displayList);
        MultipleSegmentAdapter adapter = new MultipleSegmentAdapter(this, R.layout.multiple_segment_item, segments);
        mListView.setAdapter(adapter);
    }


    /**
     * Writes the page header, such as "Week of " plus the Monday for WEEK grouping, and sets arrow
     * visibility. The next arrow shows when a loaded segment airs on or after the page's last day,
     * or when the forward limit lies past the requested span. The previous arrow shows when a
     * segment airs before the page start, or when the backward limit lies before the span. With no
     * segments both arrows hide.
     */
    private void updateDateView() {
        String mDateHeader;
        SimpleDateFormat formatter;
        switch (mProgram.getGroupingStyle()) {
            case DAY:
                formatter = new SimpleDateFormat("EEEE MMM d, yyyy");
                mDateHeader = "";
                break;
            case WEEK:
                formatter = new SimpleDateFormat("MMM d, yyyy");
                mDateHeader = "Week of ";
                break;
            case MONTH:
                formatter = new SimpleDateFormat("MMMM yyyy");
                mDateHeader = "";
                break;
            case YEAR:
                formatter = new SimpleDateFormat("yyyy");
                mDateHeader = "";
                break;
            case SEPARATE:
            default:
                formatter = new SimpleDateFormat("MMM d, yyyy");
                mDateHeader = "";
                break;
        }
        if (mCurrentDateView != null) {
            mCurrentDateView.setText(mDateHeader + formatter.format(toDate(mStartDate)));
        }
        if (mSegmentList.size() > 0) {
            boolean isFound = false;
            for (int i = mSegmentList.size() - 1; i >= 0; i--) {
                LocalDate date = toLocalDate(mSegmentList.get(i).getAirDate());
                if (!mEndDate.isAfter(date) && mStartDate.isBefore(date)) {
                    isFound = true;
                    break;
                }
            }

            if (mNextDateButton != null) {
                if (isFound || endDateLimitForLaterSegments().isAfter(mSegmentListEndDate)) {
                    mNextDateButton.setVisibility(View.VISIBLE);
                } else {
                    mNextDateButton.setVisibility(View.INVISIBLE);
                }
            }

            isFound = false;
            for (int i = 0; i < mSegmentList.size(); i++) {
                LocalDate date = toLocalDate(mSegmentList.get(i).getAirDate());
                if (mStartDate.isAfter(date)) {
                    isFound = true;
                    break;
                }
            }

            if (mPrevDateButton != null) {
                if (isFound || startDateLimitForEarlierSegments().isBefore(mSegmentListStartDate)) {
                    mPrevDateButton.setVisibility(View.VISIBLE);
                } else {
                    mPrevDateButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (mPrevDateButton != null) {
                mPrevDateButton.setVisibility(View.INVISIBLE);
            }
            if (mNextDateButton != null) {
                mNextDateButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compares the new page with the requested span and starts at most one async load; the first
     * matching case wins. Backward requests begin at startDateLimitForEarlierSegments, and forward
     * requests end at endDateLimitForLaterSegments. Both list lookups need at least one loaded
     * segment. It returns whether a load began; updateScreen redraws when that load ends.
     */
    private boolean fetchIfNeeded(boolean next) {
        boolean reloading = false;
        LocalDate sDate = next ? mStartDate : startDateLimitForEarlierSegments();
        LocalDate eDate = next ? endDateLimitForLaterSegments() : mEndDate;
        LocalDate lastDate = toLocalDate(mSegmentList.get(mSegmentList.size() - 1).getAirDate());
        LocalDate firstDate = toLocalDate(mSegmentList.get(0).getAirDate());

        // The page spills past both ends of the span, so the whole widened range is fetched.
        if (mStartDate.isBefore(mSegmentListStartDate) && mEndDate.isAfter(mSegmentListEndDate)) {
            reloading = true;
            reloadSegments(sDate, eDate);
        } else if (mEndDate.isAfter(mSegmentListEndDate) && mStartDate.isAfter(mSegmentListStartDate) && mStartDate.isBefore(mSegmentListEndDate) || mStartDate.isEqual(mSegmentListEndDate)) {
            reloading = true;
            reloadSegments(mSegmentListEndDate, eDate);
        } else if (mStartDate.isBefore(mSegmentListStartDate) && !mEndDate.isBefore(mSegmentListStartDate) && mEndDate.isBefore(mSegmentListEndDate)) {
            reloading = true;
            reloadSegments(sDate, mSegmentListStartDate);
        } else if (mStartDate.isAfter(mSegmentListEndDate)) {
            reloading = true;
            reloadSegments(mSegmentListEndDate, eDate);
        } else if (mEndDate.isBefore(mSegmentListStartDate)) {
            reloading = true;
            reloadSegments(sDate, mSegmentListStartDate);
        } else if (mStartDate.isBefore(lastDate) && mSegmentListStartDate.isAfter(startDateLimitForEarlierSegments())) {
            reloading = true;
            reloadSegments(sDate, eDate);
        } else if (mEndDate.isAfter(firstDate) && mSegmentListEndDate.isBefore(endDateLimitForLaterSegments())) {
            reloading = true;
            reloadSegments(sDate, eDate);
        }

        // Done after deciding, so callers can test whether the new page is empty using the
        // segments already in memory.
        createDisplayData();
        return reloading;
    }

    /**
     * Last day of the page that starts at date: DAY returns date itself, WEEK the Sunday of its
     * ISO week, MONTH and YEAR their last day, SEPARATE one month later. For WEEK, a Wednesday
     * maps to the following Sunday.
     */
    public static LocalDate calculateLastDay(LocalDate date, ProgramGroupingStyle style) {
        switch (style) {
            case WEEK:
                date = date.with(ChronoField.DAY_OF_WEEK, 7);
                break;
            case MONTH:
                date = date.with(TemporalAdjusters.lastDayOfMonth());
                break;
            case YEAR:
                date = date.with(TemporalAdjusters.lastDayOfYear());
                break;
            case SEPARATE:
                date = date.plusMonths(1);
                break;
        }
        return date;
    }

    /**
     * Start of the period holding date: WEEK goes to Monday (ISO day 1), MONTH and YEAR to their
     * first day, SEPARATE one month back, DAY unchanged, and any other style falls back to today.
     * A null style throws, as a switch on a null enum does.
     */
    public static LocalDate calculateFirstDayOfDate(LocalDate date, ProgramGroupingStyle style) {
        switch (style) {
            case WEEK:
                date = date.with(ChronoField.DAY_OF_WEEK, 1);
                break;
            case MONTH:
                date = date.with(ChronoField.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                date = date.with(ChronoField.DAY_OF_YEAR, 1);
                break;
            case SEPARATE:
                date = date.minusMonths(1);
                break;
            case DAY:
                break;
            default:
                date = LocalDate.now();
                break;
        }
        return date;
    }

    /**
     * Ascending by position; a null side compares equal.
     */
    private static int compareByPosition(Segment lhs, Segment rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        }
        return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
    }

    /**
     * Reversed arguments give newest air date first; null segments compare equal.
     */
    private static int compareByAirDate(Segment lhs, Segment rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        }
        return rhs.getAirDate().compareTo(lhs.getAirDate());
    }

    /**
     * Uses the device time zone, so which day, week or month a segment lands in depends on that
     * zone.
     */
    private static LocalDate toLocalDate(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Midnight at the start of the day in the device time zone, the same zone toLocalDate uses, so
     * a date survives the round trip.
     */
    private static Date toDate(LocalDate localDate) {
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        return new Date(zonedDateTime.toInstant().toEpochMilli());
    }
}
