/*
 * Shows the selected station's news feeds as an expandable list or a sticky-header grid, and both
 * adapters draw on the same list of NewsFeedModel. Picking a station tab, the first load, or
 * refresh calls updateNewsFeeds, which fetches the station's feeds one at a time. Each
 * DownloadNewsSegmentsTask fetches one feed in the background, appends it in onPostExecute and
 * then calls downloadNextNewsFeed, so one task finishes before the next starts. When the index
 * passes the last feed, the time is saved in the "news" preferences, the adapters get the finished
 * list and the refresh indicators are hidden.
 */
package com.calravel.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.app.BaseFragment;
import com.calravel.component.CirclePageIndicator;
import com.calravel.component.PagedTabsView;
import com.calravel.component.PlayerControl;
import com.calravel.model.LiveFeeds;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.rbm.impl.TimeUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NewsFragment extends BaseFragment implements PagedTabsView.OnTabSelectListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, StickyGridHeadersGridView.OnHeaderClickListener, AdapterView.OnItemClickListener  {
    public static final String TAG = "NewsActivity";
    /**
     * Minimum age of the last finished download before a non-forced update fetches again; with
     * forceUpdate false and a download 10 minutes old, updateNewsFeeds only hides the progress
     * bar.
     */
    public static final long DOWNLOAD_INTERVAL_MILLIS = TimeUtils.minutes(15);
    /**
     * Preference key holding System.currentTimeMillis() from the end of the last full download;
     * the default of 0 makes a first run always exceed the interval.
     */
    public static final String LAST_NEWS_DOWNLOAD = "lastNewsDownload";
    private ExpandableListView mExpandedNewsListView;
    private PauseOnScrollListener mPauseListener;
    /**
     * The task for the feed now downloading, replaced for each feed in the chain.
     */
    private AsyncTask<Void, Void, Void> mDownloadTask;
    private SharedPreferences mSharedPreferences;
    /**
     * Feeds gathered in the current round; updateNewsFeeds swaps in a new list, and tasks append
     * to whichever list is current when they finish.
     */
    private ArrayList<NewsFeedModel> mNewsFeeds;
    /**
     * Index into mCurrentStation.getNewsFeeds() of the next feed to download.
     */
    private int mCurrentUpdatingNewsFeedPosition;
    private  PagedTabsView mStationIndicator;
    private Station mCurrentStation;
    private MenuItem mRefreshMenuItem, mModeMenuItem;
    private View mConnectionProblemView;
    private ProgressBar mProgressBar;
    /**
     * Stays false while a station's feeds are loading, so each finished feed is pushed to the
     * adapters at once and results appear one by one.
     */
    private boolean mIsListDataAvailable;
    private boolean mIsGridMode;
    private StickyGridHeadersGridView mGridView;
    private ExpandedNewsAdapter mExpandedNewsAdapter;
    private GridNewsAdapter mGridNewsAdapter;

    public NewsFragment(){
        // Created here so the adapters built in onActivityCreated receive a non-null list.
        mNewsFeeds = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Grid is the default only when the resource flag is set and the API level is 28 or lower;
        // above that the mode item is hidden, so list mode stays fixed.
        if (getResources().getBoolean(R.bool.showNewsAsGridByDefault) && Build.VERSION.SDK_INT <= 28) {
            mIsGridMode = true;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.layout_news, container, false);

        PlayerControl player = (PlayerControl) v.findViewById(R.id.player);
        // Under MainActivity the layout's own player control is removed; other hosts keep it.
        if (getActivity() instanceof MainActivity) {
            v.removeView(player);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlurryAgent.logEvent("MenuNews");

        // 0 is the standard navigation mode
        getActionBar().setNavigationMode(0);
        getActionBar().setTitle(R.string.menu_news_title);

        // Universal Image Loader pauses loading during a fling but not during a normal scroll;
        // both views share this listener.
        mPauseListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);

        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);

        Metrics.getInstance().sendMetrics(getActivity(), Action.Type.UserAction,
                Action.User.SelectStationNews, 1);

        mExpandedNewsAdapter = new ExpandedNewsAdapter(getActivity(),mNewsFeeds);
        mGridNewsAdapter  = new GridNewsAdapter(getActivity(),mNewsFeeds);

        // Must run before changeMode, which dereferences both the list and the grid view.
        updateListView();
        updateGridView();

        mStationIndicator = (PagedTabsView) getActivity().findViewById(R.id.indicator);

        mStationIndicator.setDataAdapter(StreamPickerAdapter.getNewsInstance(), (CirclePageIndicator) getView().findViewById(R.id.pageIndicator));
        mStationIndicator.setOnTabSelectListener(this);
        mStationIndicator.setCurrentItem(StreamPickerAdapter.getNewsInstance().getSelectedIndex());

        // The tab strip only shows when more than one news station exists.
        if (StreamPickerAdapter.getNewsInstance().getCount() > 1) {
            mStationIndicator.setVisibility(View.VISIBLE);
        } else {
            mStationIndicator.setVisibility(View.GONE);
        }

        changeMode();
        // Preferences and the problem view are set before reloadNews, because updateNewsFeeds
        // reads the preferences and finished tasks touch the view.
        mSharedPreferences = getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
        mConnectionProblemView = getActivity().findViewById(R.id.connectionProblemLayout);

        // mCurrentStation is still null here, so reloadNews always starts a download for the
        // selected station.
        reloadNews(StreamPickerAdapter.getNewsInstance().get(StreamPickerAdapter.getNewsInstance().getSelectedIndex()));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared so items added by other fragments don't stay beside the news items.
        menu.clear();
        inflater.inflate(R.menu.news_menu, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
        Drawable refreshMenuIcon = mRefreshMenuItem.getIcon();
        // mutate() gives this drawable its own state, so the color filter doesn't tint other users
        // of the same resource.
        refreshMenuIcon.mutate();
        refreshMenuIcon.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        mRefreshMenuItem.setIcon(refreshMenuIcon);
        mModeMenuItem = menu.findItem(R.id.menu_mode);
        Drawable modeIcon;
        // The icon shows the mode a tap switches to, so grid mode shows the list icon.
        if (mIsGridMode) {
            modeIcon = getResources().getDrawable(R.drawable.ic_action_view_as_list);
        } else {
            modeIcon = getResources().getDrawable(R.drawable.ic_action_view_as_grid);
        }

        modeIcon.mutate();
        modeIcon.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        mModeMenuItem.setIcon(modeIcon);
        if (Build.VERSION.SDK_INT > 28) {
            mModeMenuItem.setVisible(false);
        }

        // While data is loading, refresh is hidden and the host, cast to MainActivity, shows its
        // indeterminate progress.
        if (mIsListDataAvailable) {
            if (mRefreshMenuItem != null)
                mRefreshMenuItem.setVisible(true);
        } else {
            mRefreshMenuItem.setVisible(false);
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mode:
                toggleMode();
                break;
            case R.id.menu_refresh:
                // Refresh passes true, so it downloads even inside the 15-minute interval.
                updateNewsFeeds(true);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The indicator is told to re-measure its tabs for the new configuration.
        mStationIndicator.notifyDataSetChanged();
        super.onConfigurationChanged(newConfig);
    }

    private void toggleMode() {
        mIsGridMode = !mIsGridMode;
        changeMode();
    }

    private void changeMode() {
        Drawable modeIcon;

        // Only one view is visible at a time; both hold the same data, so a switch needs no
        // reload.
        if (mIsGridMode) {
            mExpandedNewsListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            modeIcon = getResources().getDrawable(R.drawable.ic_action_view_as_list);
        } else {
            mExpandedNewsListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            modeIcon = getResources().getDrawable(R.drawable.ic_action_view_as_grid);
        }
        modeIcon.mutate();
        modeIcon.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);

        // When called from onActivityCreated the menu may not exist yet; onCreateOptionsMenu then
        // sets the matching icon.
        if (mModeMenuItem != null) {
            mModeMenuItem.setIcon(modeIcon);
        }
    }

    private void showRefreshIndicator() {
        // Also called from task callbacks that can finish after the fragment is detached, when
        // getActivity() returns null.
        if (getActivity() != null){
            if (mRefreshMenuItem != null)
                mRefreshMenuItem.setVisible(false);
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void hideRefreshIndicator() {
        if (getActivity() != null){
            if (mRefreshMenuItem != null)
                mRefreshMenuItem.setVisible(true);
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Loads only when the station's id differs from the current one, so selecting the same tab
     * again does nothing.
     */
    public void reloadNews(Station station) {
        if (mCurrentStation == null || mCurrentStation.getId() != station.getId()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mCurrentStation = station;
            if (station != null) {
                // Empty lists clear the old station's items at once, before the new feeds arrive.
                mExpandedNewsAdapter.setNewsFeeds(new ArrayList<NewsFeedModel>());
                mExpandedNewsAdapter.notifyDataSetChanged();

                mGridNewsAdapter.setNewsFeeds(new ArrayList<NewsFeedModel>());
                mGridNewsAdapter.notifyDataSetChanged();
            }

            // With fewer than 25 segments per feed, headers get arrows and open a category screen;
            // the same test guards onGroupClick and onHeaderClick. For example, 10 shows arrows
            // and 25 does not.
            final boolean arrowShowed = mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25;
            mExpandedNewsAdapter.setArrowShowed(arrowShowed);
            mGridNewsAdapter.setArrowShowed(arrowShowed);

            showRefreshIndicator();

            // Cleared before the download starts, so its onPostExecute results update
            // the adapters as they arrive.
            mIsListDataAvailable = false;
            updateNewsFeeds(true);
        }
    }

    /**
     * Binds the list view, found in the activity, to its adapter, the scroll pause listener and
     * the click listeners.
     */
    public void updateListView() {
        mExpandedNewsListView = (ExpandableListView)getActivity().findViewById(R.id.news_list);
        mExpandedNewsListView.setOnScrollListener(mPauseListener);
        mExpandedNewsListView.setAdapter(mExpandedNewsAdapter);
        mExpandedNewsListView.setOnChildClickListener(this);
        mExpandedNewsListView.setOnGroupClickListener(this);
    }

    public void updateGridView() {
        mGridView = (StickyGridHeadersGridView)getActivity().findViewById(R.id.news_grid);
        mGridView.setOnScrollListener(mPauseListener);
        mGridView.setAdapter(mGridNewsAdapter);
        mGridView.setOnHeaderClickListener(this);
        mGridView.setOnItemClickListener(this);
    }

    private void updateNewsFeeds(boolean forceUpdate) {
        // Cancelling stops AsyncTask from calling onPostExecute, so the old task neither appends a
        // feed nor continues its chain.
        if (mDownloadTask != null && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDownloadTask.cancel(true);
        }
        // For example, with no saved value lastDownload is 0, the difference far exceeds the
        // interval, and a download starts.
        Long lastDownload = mSharedPreferences.getLong(LAST_NEWS_DOWNLOAD, 0);
        Long currentTime = System.currentTimeMillis();
        if (currentTime - lastDownload > DOWNLOAD_INTERVAL_MILLIS || forceUpdate) {
            // The adapters keep the previous list until the first result arrives or the round
            // completes.
            mNewsFeeds = new ArrayList<>();
            showRefreshIndicator();
            if (mRefreshMenuItem != null)
                mRefreshMenuItem.setVisible(false);
            // Each round restarts at the station's first feed.
            mCurrentUpdatingNewsFeedPosition = 0;
            downloadNextNewsFeed();
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void downloadNextNewsFeed() {
        // Ends the chain once the fragment is detached.
        if (getActivity() == null) return;
        // With 3 feeds, tasks run for indexes 0, 1 and 2, and the fourth call takes the completion
        // branch; with no feeds the round completes at once with an empty list.
        if (mCurrentUpdatingNewsFeedPosition < mCurrentStation.getNewsFeeds().size()) {
            NewsFeedModel model = new NewsFeedModel();
            model.title = mCurrentStation.getNewsFeeds().get(mCurrentUpdatingNewsFeedPosition).getTitle();
            model.url = mCurrentStation.getNewsFeeds().get(mCurrentUpdatingNewsFeedPosition).getUrl();

            mDownloadTask = new DownloadNewsSegmentsTask(model);
            mDownloadTask.execute();
            // The task already holds its own model, so the index matters only to the next call.
            mCurrentUpdatingNewsFeedPosition++;
        } else {
            // The timestamp is saved only after every feed in the round has finished.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putLong(LAST_NEWS_DOWNLOAD, System.currentTimeMillis());
            editor.commit();

            mExpandedNewsAdapter.setNewsFeeds(mNewsFeeds);
            mExpandedNewsAdapter.notifyDataSetChanged();
            mGridNewsAdapter.setNewsFeeds(mNewsFeeds);
            mGridNewsAdapter.notifyDataSetChanged();
            mIsListDataAvailable = true;
            hideRefreshIndicator();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The segment is looked up by group and child position in the list adapter's current data.
        Segment segment = mExpandedNewsAdapter.getData().get(groupPosition).segments.get(childPosition);
        SegmentDetailsActivity.start(getActivity(), segment);
        // Returning false leaves the click unconsumed, so default handling still runs.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false below lets the group expand or collapse as usual, whether or not the
        // category screen opens.
        if (mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25) {
            NewsCategoryActivity.start(getActivity(), groupPosition, getModel().getLiveStations().indexOf(mCurrentStation), false);
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Segment segment = mGridNewsAdapter.getItem(position);
        SegmentDetailsActivity.start(getActivity(), segment);
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
        if (mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25) {
            // The header id is used as the category position, and the current mode is passed on;
            // the activity takes the station's index in the live station list.
            NewsCategoryActivity.start(getActivity(), (int) id, getModel().getLiveStations().indexOf(mCurrentStation), mIsGridMode);
        }
    }

    @Override
    public void onTabSelect(int position) {
        StreamPickerAdapter.getNewsInstance().setSelectedIndex(position);

        Station currentStation = StreamPickerAdapter.getNewsInstance().get(position);
        reloadNews(currentStation);
    }

    private class DownloadNewsSegmentsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured on the UI thread before background work; when offline it stays false and the
         * feed's segments are never fetched.
         */
        private boolean isDeviceOnline;
        private final NewsFeedModel newsFeedModel;

        public DownloadNewsSegmentsTask(NewsFeedModel newsFeedModel){
            this.newsFeedModel  = newsFeedModel;
        }

        @Override
        protected void onPreExecute() {
            synchronized (NewsFragment.this) {
                if (App.isDeviceOnline()) {
                    isDeviceOnline = true;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Offline, segments keep their initial value, and onPostExecute shows the connection
            // problem view.
            if (isDeviceOnline) {
                if (mCurrentStation != null) {

                    String url = newsFeedModel.url;
                    try {
                        // Fetches at most getNewsFeedsSegmentsToDisplay() segments; a malformed
                        // URL is logged and leaves segments unset.
                        newsFeedModel.segments = LiveFeeds.fetchNews(new URL(url), null, 0,
                                mCurrentStation.getNewsFeedsSegmentsToDisplay(), null, null);
                    } catch (MalformedURLException e) {
                        Log.w(TAG, "Invalid feedUrl format " + url, e);
                    }
                } else {
                    newsFeedModel.segments = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each finished feed sets the view again, so it reflects only the most recently
            // finished feed.
            if (newsFeedModel.segments == null) {
                mConnectionProblemView.setVisibility(View.VISIBLE);
            } else {
                mConnectionProblemView.setVisibility(View.GONE);
            }

            // Rebuilds an adapter if it is missing, with the same under-25 arrow rule as
            // reloadNews.
            if (mExpandedNewsAdapter == null) {
                mExpandedNewsAdapter = new ExpandedNewsAdapter(getActivity(), mNewsFeeds);
                if (mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25) {
                    mExpandedNewsAdapter.setArrowShowed(true);
                }

                mExpandedNewsListView.setAdapter(mExpandedNewsAdapter);
            }

            if (mGridNewsAdapter == null) {
                mGridNewsAdapter = new GridNewsAdapter(getActivity(), mNewsFeeds);
                if (mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25) {
                    mGridNewsAdapter.setArrowShowed(true);
                }

                mGridView.setAdapter(mGridNewsAdapter);
            }

            // Appended even when segments is null, so every feed keeps a group.
            mNewsFeeds.add(newsFeedModel);

            // During loading the adapters are given the growing list and refreshed after every
            // feed.
            if (!mIsListDataAvailable) {
                mExpandedNewsAdapter.setNewsFeeds(mNewsFeeds);
                mExpandedNewsAdapter.notifyDataSetChanged();

                mGridNewsAdapter.setNewsFeeds(mNewsFeeds);
                mGridNewsAdapter.notifyDataSetChanged();
            }

            // Starts the next feed's task, or completes the round after the last feed.
            downloadNextNewsFeed();
        }

        /**
         * Nothing to undo on cancel; since onPostExecute is skipped, the chain simply stops.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
