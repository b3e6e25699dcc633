/*
 * Shows the live station group: once the activity exists it reads the station group from the
 * model, picks a start index from a chain of sources, builds the tab indicator and group view for
 * that index, and fills in the chosen station. Later station choices come back from the
 * indicator's controller through onStationSelect and go through the same populateStation path,
 * which syncs the swipe-to-refresh switch, metrics, the news and on-demand pickers, the banner and
 * the player. onResume starts a periodic station reload, an optional underwriting refresh, a local
 * broadcast receiver and an underwriting observer; onPause removes the receiver and observer,
 * unregisters the scheduler token and saves the selected index. A null mStationGroupAdapter marks
 * an empty station group, where setup stopped after the error dialog.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.IntSupplier;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.PagedTabsView;
import com.calravel.component.PlayerControl;
import com.calravel.helpers.NavigationHelper;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.LogUtils;
import com.calravel.view.UnderwritingWebView;

import java.util.List;
import java.util.Observer;

public class LiveFragment extends BaseBookmarkFragment implements NestedStationPickerController.OnStationSelectListener {

    /**
     * Flag should be set to trigger stations indicator update in {@link LiveFragment#onResume()}
     */
    public static boolean updateStationsTable = false;

    private static final String TAG = LiveFragment.class.getSimpleName();

    @Deprecated
    public static final Object SCHEDULER_TOKEN = new Object();
    /**
     * Action of the local broadcast that makes the receiver refresh the current station view while
     * the fragment is resumed.
     */
    public static final String STATION_INFO_UPDATE_BROADCAST = "skyblue.StationInfoUpdateBroadcast";
    /**
     * Fifteen minutes: the period of the scheduled station reload, and the upper bound used when
     * working out the first delay after a resume.
     */
    public static final long STATION_LAYOUT_UPDATE_MILLIS = TimeUtils.minutes(15);

    /**
     * The default is replaced from a boolean resource in onActivityCreated.
     */
    private boolean mShowLeaderboardOnLivePage = true;
    private boolean showAdWizzLeaderboard; // top fixed banner
    private boolean mPlayerAutoHideEnabled;

    private StationGroup mStationGroup;

    /**
     * Stays null when the model has no stations, which is why onResume returns early and onPause
     * checks it.
     */
    CurrentBadStationGroupAdapter mStationGroupAdapter;
    /**
     * Stamped after the first populate and after every reload; onResume uses it to work out how
     * much of the period is left.
     */
    long mLastUpdateTime; // init in creation

    StationGroupView mStationGroupView;
    private PagedTabsView mStationIndicator;
    private SwipeRefreshLayout mStationSwipeLayout;
    private final BroadcastReceiver stationInfoUpdateReceiver = new StationInfoUpdateReceiver();
    private final Runnable mStationGroupViewReloader = new StationGroupViewReloader();
    /**
     * Any notification from the underwriting updates refreshes the banner without forcing a
     * reload; it is added in onResume and removed in onPause.
     */
    private final Observer leaderboardUpdObserver = (o, arg) -> refreshAdvertisementContent(false);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStationSwipeLayout = findView(R.id.stationGroupSwipeLayout);
        mStationSwipeLayout.setNestedScrollingEnabled(true);
        // Pull-to-refresh runs the same reloader as the periodic task, then hides the spinner at
        // once rather than waiting for any loading to finish.
        mStationSwipeLayout.setOnRefreshListener(() -> {
            mStationGroupViewReloader.run();
            mStationSwipeLayout.setRefreshing(false);
        });

        mStationGroupView = findView(R.id.stationGroupView);

        // Called again from onConfigurationChanged, because the view's size and aspect ratio
        // change with it.
        setupBackroundImage();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mShowLeaderboardOnLivePage =
                Res.bool(R.bool.showLiveUnderwritingAd);
        // show if respective options are turned on
        showAdWizzLeaderboard =
                Res.bool(R.bool.streamMetadataAdWizz) &&
                Res.bool(R.bool.streamMetadataAdWizzDisplayFixedTopBanner);

        // The touch listener below is attached only when this is true during creation.
        mPlayerAutoHideEnabled = isAutoHideEnabled();

        initActionBar();

        mStationGroup = getModel().getStationGroup();
        // With no stations, the dialog is shown and the rest of setup is skipped, since
        // mStationGroup.get(toShow) below needs at least one station.
        if (mStationGroup.getStations().isEmpty()) {
            showErrorDialog();
            return;
        }

        mStationGroupAdapter = new CurrentBadStationGroupAdapter(getActivity(), mStationGroup);
        mStationGroupView.setAdapter(mStationGroupAdapter);

        // The index is chosen before the indicator is built, so the picker controller and
        // populateStation start on the same station.
        final int toShow = selectStationIndexToShow();
        initStationIndicator(toShow);
        populateStation(mStationGroup.get(toShow));
        // Stamping here makes the first resume wait a full period before the first scheduled
        // reload.
        mLastUpdateTime = System.currentTimeMillis();

        if (mPlayerAutoHideEnabled) {
            // Any scroll on the station group view collapses the player, but only while the host
            // is a MainActivity.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof MainActivity) {
                        ((PlayerControl) activity.findViewById(R.id.player)).collapse(true);
                    }

                    return true;
                }
            });

            // Returning false lets the group view keep its own touch handling; the detector only
            // watches the events.
            mStationGroupView.setOnTouchListener((v, e) -> {
                gestureDetector.onTouchEvent(e);
                return false;
            });
        }

		App.ctx().metrics().selectMenuLive();
	}

    @Override
    public void onStart() {
        super.onStart();

        // refresh the nested recycler view, if there is one
        final View v = mStationGroupView.getChildAt(0);
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            // The nested list is told to rebind in case its data changed while the fragment was
            // stopped.
            rv.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStationGroupAdapter == null) return;

        updateStations();
        PlayerControlHelper.autoplayIfNeeded();

        Scheduler.getDefault().register(SCHEDULER_TOKEN);

        // The first delay is the period minus the time since the last reload: resuming 5 minutes
        // after a reload gives a delay of 10 minutes, provided opt passes an in-range 5 minutes
        // through, so reloads keep a 15-minute rhythm across pauses.
        final long delta = System.currentTimeMillis() - mLastUpdateTime;
        final long actualDelta = MathUtils.opt(delta, 0L, STATION_LAYOUT_UPDATE_MILLIS);
        final long delay = STATION_LAYOUT_UPDATE_MILLIS - actualDelta;

        // Periodic tasks are keyed to this fragment; onPause unregisters this fragment, so
        // rescheduling here on every resume restores them.
        Scheduler.getDefault().schedulePeriodically(this,
                mStationGroupViewReloader,
                delay,
                STATION_LAYOUT_UPDATE_MILLIS);
        // Like the reloader, the underwriting refresh is keyed to this fragment, so it is
        // scheduled again on every resume.
        if (mShowLeaderboardOnLivePage) {
            scheduleUnderwritingRefreshing();
        }

        // Paired with mStationGroupAdapter.onPause in onPause.
        mStationGroupAdapter.onResume();

        // Snapshot loading starts for the shown station here and is stopped in onPause.
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.startStation(getCurrentStation());

        registerBroadcastReceivers();
        App.ctx().getUnderwritingManager().getUpdates().addObserver(leaderboardUpdObserver);

        // Asks for fresh underwriting right away, so the banner does not wait for the observer or
        // the periodic refresh.
        refreshAdvertisementContent(false);
        App.ctx().getAlarm().check();
    }

    @Override
    public void onPause() {
        // Removed first, so that banner refreshes triggered by underwriting updates stop before
        // the rest of the teardown.
        App.ctx().getUnderwritingManager().getUpdates().deleteObserver(leaderboardUpdObserver);

        unregisterBroadcastReceivers();
        if (mStationGroupAdapter != null) {
            mStationGroupAdapter.onPause();
        }
        Scheduler.getDefault().unregister(SCHEDULER_TOKEN);

        // Saving here lets selectStationIndexToShow bring back the same tab when
        // rememberLastSelectedStation is on.
        saveSelectedStation();

        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.stopLastStation();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPlayerAutoHideEnabled = isAutoHideEnabled();
        setupBackroundImage();
        // A null indicator means onActivityCreated stopped at the empty-group dialog, so there is
        // no view state to rebuild.
        if (mStationIndicator == null) return;
        mStationIndicator.notifyDataSetChanged();

        // The new adapter is built from the model's live stations, while mStationGroup keeps the
        // group read in onActivityCreated.
        mStationGroupAdapter = new CurrentBadStationGroupAdapter(getActivity(),  new StationGroup(getModel().getLiveStations()));
        mStationGroupView.setAdapter(mStationGroupAdapter);
        mStationGroupView.updateCurrentStation();

        // reload the leaderboard after a short delay
        new Handler().postDelayed(() -> reloadLeaderboard(false), 100);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items left by another fragment from piling up next to the live
        // menu.
        menu.clear();
        inflater.inflate(R.menu.live_menu, menu);
    }

    /**
     * Acts only when another part of the app has set the static flag; it resets the flag, redraws
     * the indicator and saves the current index.
     */
    private void updateStations() {
        if (updateStationsTable) {
            updateStationsTable = false;
            mStationIndicator.notifyDataSetChanged();
            saveSelectedStation();
        }
    }

    /**
     * Forces a reload of the banner; scheduleUnderwritingRefreshing runs it periodically.
     */
    protected void onRefreshAds() {
        refreshAdvertisementContent(true);
    }

    private void initActionBar() {
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.app_name);

        // The custom header view below takes the place of the title text, which is hidden.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.actionbar_view_live, null);

        NavigationHelper.setupHeaderLogo(v, R.id.header_logo);
        ImageView view = v.findViewById(R.id.pledgeImageView);
        view.setOnClickListener(v1 -> {
            // Sends the header-pledge metric and then does the same thing as a station click.
            Metrics.getInstance().sendMetrics(getActivity(), Action.Type.UserAction, Action.User.SelectHeaderPledge, 2);
            onStationClicked();
        });
        if (getResources().getBoolean(R.bool.showPledgeButton)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        getActionBar().setCustomView(v, params);
    }

    private void scheduleUnderwritingRefreshing() {
        // The period comes from the primary station, not the current one; a period of zero or less
        // means no periodic refresh is scheduled.
        final long period = getModel().getPrimaryStation().getRefreshUnderwritingDelayMillis();
        if (period > 0) {
            Scheduler.getDefault().schedulePeriodically(this, this::onRefreshAds, period, period);
        }
    }

    private void initStationIndicator(int toShow) {
        List<Station> stations = mStationGroup.getFirstLevelStations();
        StreamPickerAdapter adapter = new StreamPickerAdapter(stations, true);

        final PagedTabsView indicator = findView(R.id.indicator);
        // The indicator is hidden when there is at most one first-level station.
        indicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        indicator.setDataAdapter(adapter, findView(R.id.pageIndicator));

        // The controller starts at toShow and reports picks back to onStationSelect, which sends
        // them through populateStation.
        new NestedStationPickerController(indicator, mStationGroup, toShow).setListener(this);

        mStationIndicator = indicator;
    }

    @Override
    public void onStationSelect(Station station) {
        populateStation(station);
    }

    private Station getCurrentStation() {
        int stationIndex = mStationGroupView.getCurrentItem();
        // -1 means the view has no current item, so the first station is used.
        if (stationIndex == -1) {
            stationIndex = 0;
        }

        return mStationGroup.getStations().get(stationIndex);
    }

    @Override
    protected String getBecomeMemberUrl() {
        return getCurrentStation().getRenewalUrl();
    }

    @Override
    protected String getVisitUrl() {
        return getCurrentStation().getUrl();
    }

    private void saveSelectedStation() {
        int currentItem = mStationGroupView.getCurrentItem();
        if (currentItem == -1) {
            currentItem = 0;
        }

        // Stores the same index that the remember-last-tab rule reads back in
        // selectStationIndexToShow.
        App.getSettings().setSelectedTabStationIndex(currentItem);
    }


    private int selectStationIndexToShow() {
        // The suppliers are tried in order and the first index above -1 wins, else 0.
        // Bundle.getInt returns 0 for a missing key, so arguments without "stationId" look up id
        // 0. Example: no arguments gives -1, remembering off gives -1, and a resource id present
        // in the group at index 2 returns 2, so the settings station id is not needed.
        return Stream.<IntSupplier>of(
                // get station from the fragment arguments
                () -> Optional.ofNullable(getArguments())
                        .mapToInt(it -> it.getInt("stationId"))
                        .map(mStationGroup::getIndexById)
                        .orElse(-1)
                ,
                // restore the last selected tab if enabled
                () -> Ctx.resBool(R.bool.rememberLastSelectedStation)
                        ? MathUtils.opt(App.getSettings().getSelectedTabStationIndex(), 0, mStationGroup.getStations().size() - 1)
                        : -1
                ,
                // get predefined station
                () -> mStationGroup.getIndexById(Ctx.resInt(R.integer.stationToShow))
                ,
                // get station from settings
                () -> mStationGroup.getIndexById(App.getSettings().getStationId())
        )
                .map(IntSupplier::getAsInt)
                .filter(it -> it > -1L)
                .findFirst().orElse(0);
    }

    private void showErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle( getString(R.string.app_name) );
        // Not cancelable, so the only way out is the exit button.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.no_stations_error));
        dialog.setPositiveButton(getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                MainActivity activity = (MainActivity)getActivity();
                // Sets the activity's mWaitingForSecondAttempt flag before calling onBackPressed.
                activity.mWaitingForSecondAttempt = true;
                activity.onBackPressed();
            }
        });

        dialog.create().show();
    }

    private void reloadLeaderboard(boolean reload) {
        // Also reached from the delayed handler and from the observer, so it bails out once the
        // fragment is no longer added.
        if (!isAdded()) return;

        final boolean showAdvertisements =
                mShowLeaderboardOnLivePage ||
                showAdWizzLeaderboard;
        if (!showAdvertisements) return;// underwriting must be turned on in config

        final Underwriting underwriting = App.ctx().getUnderwritingManager().getLiveBannerUnderwriting();
        final View adContainer = findView(R.id.adContainer);
        final UnderwritingWebView underwritingWebView = adContainer.findViewById(R.id.underwritingAdView);

        // The container is shown only when the manager has a live banner, and hidden otherwise.
        Ui.setDisplaying(adContainer, underwriting != null);

        if (underwriting != null) {
            // Passes the reload flag, true when called from the periodic refresh and false
            // otherwise.
            underwritingWebView.setUnderwriting(underwriting, "Fixed_Top", reload);
        }
    }

    private void populateStation(final Station station) {
        App.ctx().metrics().selectTabLive(station.getId());

        // The index comes from mStationGroup's station list, and both the group view and the
        // adapter are addressed by this index.
        final int stationIndex = mStationGroup.getStations().indexOf(station);

        // True when none of the station's live layouts is fit-width; for example, a station with
        // one fit-width layout turns pull-to-refresh off.
        boolean noFitWidthLayouts = Stream.of(App.ctx().model().getLiveStationLayouts(station)).filter(StationLayout::isFitWidth).findFirst().isEmpty();
        mStationSwipeLayout.setEnabled(noFitWidthLayouts);

        // Set before the calls below, because getCurrentStation reads the view's current item and
        // must now see this station.
        mStationGroupView.setCurrentItem(stationIndex);

        final int type = mStationGroupAdapter.getItemViewType(stationIndex);
        // Only the PBS schedule grid view type gets its own screen name for metrics.
        if (type == StationGroupAdapter.StationViewType.SINGLE_PBS_SCHEDULE_GRID.ordinal()) {
            App.ctx().metrics().setScreenName(getContext(), "Schedule");
        }

        switchNewsOnDemandStreamPickers(stationIndex);
        saveSelectedStation();
        refreshAdvertisementContent(false);

        PlayerControlHelper.updatePlayerState(getCurrentStation());
        App.ctx().nowPlayingLiveData().hacks.snapshotLoading.startStation(getCurrentStation());
        // Autoplay is checked last, after the player state has been updated for the new station.
        PlayerControlHelper.autoplayIfNeeded();
    }

    private void refreshAdvertisementContent(boolean reload) {
        // load new underwriting to the model
        App.ctx().getUnderwritingManager().refreshLiveUnderwriting(getCurrentStation());
        // show ads if available
        reloadLeaderboard(reload);
    }

    private void setupBackroundImage() {
        final ImageView bgView = findView(R.id.background);
        bgView.setImageResource(R.drawable.bg_live_screen);

        // Posted so that it runs after layout, when the view's width and height are known.
        bgView.post(() -> {
            final Drawable bg = bgView.getDrawable();

            final int displayWidth = bgView.getWidth();
            final int displayHeight = bgView.getHeight();

            final float displayRatio = (float) displayWidth / (float) displayHeight;
            final float bgWidth = bg.getIntrinsicWidth();
            final float bgHeight = bg.getIntrinsicHeight();
            final float bgRatio = bgWidth / bgHeight;

            final float scale;
            final float tx;

            // Example: a 1000x500 image (ratio 2) in a 400x800 view (ratio 0.5) takes this branch,
            // giving scale 800/500 = 1.6 and a scaled width of 1600, so tx = (400 - 1600) / 2 =
            // -600 and the image is centred horizontally.
            if (bgRatio >= displayRatio) {
                // background is wider than display, scale it to match height
                scale = displayHeight / bgHeight;
                tx = (displayWidth - (bgWidth * scale)) / 2;
            } else {
                // background is taller than display, scale it to match width
                scale = displayWidth / bgWidth;
                tx = 0;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(tx, 0);

            bgView.setImageMatrix(matrix);
        });
    }

    /**
     * Applies the same station index to both the shared news picker and the shared on-demand
     * picker.
     */
    public static void switchNewsOnDemandStreamPickers(int stationIndex) {
        setAnyAvailable(App.ctx().model().getLiveStations(), stationIndex, StreamPickerAdapter.getNewsInstance());
        setAnyAvailable(App.ctx().model().getLiveStations(), stationIndex, StreamPickerAdapter.getOnDemandInstance());
    }

    private static void setAnyAvailable(List<Station> stations, int notifyIndex, StreamPickerAdapter adapter) {
        // Walks back from notifyIndex to 0 and stops at the first station the adapter knows.
        // Example: with notifyIndex 3, if station 3 gives -1 and station 2 gives 1, index 1 is
        // selected. A negative notifyIndex skips the loop.
        for (int i = notifyIndex; i >= 0; i--) {
            int stationInfoIndex = adapter.getStationInfoIndex(stations.get(i));
            if (stationInfoIndex != -1) {
                adapter.setSelectedIndex(stationInfoIndex);
                return;
            }
        }

        // Reached when no station from notifyIndex down has stream info.
        adapter.setSelectedIndex(0);
    }

    private void registerBroadcastReceivers() {
        LogUtils.v(TAG, "#registerBroadcastReceivers");
        // Paired with unregisterBroadcastReceivers in onPause, so updates arrive only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(stationInfoUpdateReceiver, new IntentFilter(STATION_INFO_UPDATE_BROADCAST));
    }

    private void unregisterBroadcastReceivers() {
        LogUtils.v(TAG, "#unregisterBroadcastReceivers");
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(stationInfoUpdateReceiver);
    }

    /**
     * Refreshes the current station view when a station info update is broadcast.
     */
    class StationInfoUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the current station's view is refreshed, not the whole group.
            mStationGroupView.updateCurrentStation();
        }
    }

    /**
     * Clears the adapter, rebuilds the current view and stamps mLastUpdateTime; it is run both by
     * pull-to-refresh and by the task scheduled in onResume, whose delay depends on that stamp.
     */
    class StationGroupViewReloader implements Runnable {
        @Override
        public void run() {
            mStationGroupAdapter.clear();
            mStationGroupView.updateCurrentView();

            mLastUpdateTime = System.currentTimeMillis();
        }
    }

	/**
	 * Reads the isTablet resource and returns the tablet or phone auto-hide flag to match.
	 */
	public static boolean isAutoHideEnabled() {
        final boolean isTablet = Ctx.resBool(R.bool.isTablet);
        final boolean autoHideTablet = Ctx.resBool(R.bool.allowScheduleAutohideInTablet);
        final boolean autoHidePhone = Ctx.resBool(R.bool.allowScheduleAutohideInPhone);
        return (isTablet && autoHideTablet) || (!isTablet && autoHidePhone);
    }
}
