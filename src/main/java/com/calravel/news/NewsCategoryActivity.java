/*
 * Shows the segments of one news feed of one station, chosen by a feed index and a station index
 * from the launching intent, either as a sticky-header grid or as an expandable list. onCreate
 * wires both views, shows the one matching the mode and starts a forced download.
 * DownloadNewsSegmentsTask fetches the feed off the main thread; on completion it creates both
 * adapters once over newsFeeds, appends the fetched model and stores the time in the activity's
 * private preferences. The refresh menu item and the title-bar spinner swap visibility around each
 * download, and item or child clicks open that segment's details.
 */
package com.calravel.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.app.BaseActivity;
import com.calravel.component.PagedTabsView;
import com.calravel.model.LiveFeeds;
import com.calravel.rbm.data.NewsFeed;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NewsCategoryActivity extends BaseActivity {

	public static final String TAG = "NewsActivity";
	public static final String SELECTED_ARTICLE = "selectedArticle";
	public static final String LAST_NEWS_DOWNLOAD = "lastNewsDownload";
	//15 min
	public static final int DOWNLOAD_INTERVAL = 15*60*1000;

	private StickyGridHeadersGridView gridView;
	private ExpandableListView expandedNewsListView;

	private ExpandedNewsAdapter expandedNewsAdapter;
	private GridNewsAdapter gridNewsAdapter;

	/**
	 * Set from the intent, then flipped by the mode menu item; it decides whether the grid or the
	 * list is visible.
	 */
	private boolean isGridMode;

	private SharedPreferences sharedPreferences;

	private Station mCurrentStation;

	private MenuItem refreshMenuItem;
	private MenuItem modeMenuItem;

	private View connectionProblemView;

	/**
	 * Kept so that a new refresh can cancel a download still in progress.
	 */
	private AsyncTask<Void, Void, Void> downloadTask;

	/**
	 * Becomes true after the first completed download, so later completions no longer call
	 * setNewsFeeds or notifyDataSetChanged on the adapters.
	 */
	private boolean isListDataAvailable;

	private PauseOnScrollListener mPauseListener;

    /**
     * Index of the station, and below it the index into that station's news feeds, both read once
     * from the intent.
     */
    private int selectedStationInfoPosition;
    private int showingGroupPosition;

    /**
     * Reset to a new empty list before each download; the finished task appends its single model
     * to it.
     */
    private ArrayList<NewsFeedModel> newsFeeds = new ArrayList<NewsFeedModel>();

    private static final String NEWS_FEEDS_POSITION = "news_feeds_position";
    private static final String NEWS_MODE = "news_mode";
    private static final String STATION_POSITION = "station_position";

    /**
     * onCreate reads all three extras, so callers should launch through this method.
     */
    public static void start(Context context, int feedsIndex, int currentStationIndex, boolean isGridMode) {
        context.startActivity(new Intent(context, NewsCategoryActivity.class)
                .putExtra(NEWS_FEEDS_POSITION, feedsIndex)
                .putExtra(STATION_POSITION, currentStationIndex)
                .putExtra(NEWS_MODE, isGridMode));
    }

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class has already begun finishing the activity, all view setup is skipped.
		if (isFinishing()) {
			return;
		}
		// Must come before setContentView; it enables the indeterminate spinner toggled by the
		// refresh indicator methods.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.layout_news);
		sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
        showingGroupPosition = getIntent().getExtras().getInt(NEWS_FEEDS_POSITION);
        selectedStationInfoPosition = getIntent().getExtras().getInt(STATION_POSITION);
        isGridMode = getIntent().getExtras().getBoolean(NEWS_MODE);

        // The title is taken from the chosen feed; list elements are cast to NewsFeed.
        getSupportActionBar().setTitle(getStationInfoByIndex(selectedStationInfoPosition).getNewsFeeds().get(showingGroupPosition).getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Removing the stored time makes the next age check read 0, so the feed always counts as
		// stale on a fresh start.
		editor.remove(LAST_NEWS_DOWNLOAD);
		editor.commit();
		mPauseListener = new PauseOnScrollListener(ImageLoader.getInstance(),false,true);
		
		
		// mPauseListener must already exist because it is attached here, and gridView must be
		// found before changeMode uses it.
		updateGridView();

		// initialize expandable news list view
		expandedNewsListView = (ExpandableListView) findViewById(R.id.news_list);
		expandedNewsListView.setOnChildClickListener(onChildClickListener);
		expandedNewsListView.setOnGroupClickListener(onGroupClickListener);
		expandedNewsListView.setOnScrollListener(mPauseListener);
		// The menu usually does not exist yet, so the icon update is skipped here and done again
		// in onCreateOptionsMenu.
		changeMode();

		connectionProblemView = findViewById(R.id.connectionProblemLayout);
		// Must be set before updateNewsFeeds, since downloadNewsFeed reads the station's feeds.
		mCurrentStation = getStationInfoByIndex(selectedStationInfoPosition);
		updateNewsFeeds(true);
        ((PagedTabsView) getActivity().findViewById(R.id.indicator)).setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Clearing first keeps items from being added twice when the menu is created again.
		menu.clear();
		inflater.inflate(R.menu.news_category_menu, menu);
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		modeMenuItem = menu.findItem(R.id.menu_mode);
		if (isGridMode) {
			modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_list));
		} else {
			modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_grid));
		}
		// While a download is in progress refresh is hidden and the spinner shown until
		// hideRefreshIndicator runs; otherwise refresh is shown.
		boolean isDownloading = downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED;
		refreshMenuItem.setVisible(!isDownloading);
		setSupportProgressBarIndeterminateVisibility(isDownloading);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_mode:
			toggleMode();
			return true;
		case R.id.menu_refresh:
			updateNewsFeeds(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void toggleMode() {
		isGridMode = !isGridMode;
		changeMode();
	}

	@SuppressWarnings("deprecation")
	private void changeMode() {
		if (isGridMode) {
			expandedNewsListView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			if(modeMenuItem!=null){
				modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_list));
			}
		} else {
			expandedNewsListView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			if(modeMenuItem!=null){
				modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_grid));
			}
		}

	}

	private void showRefreshIndicator() {
		if(getActivity()!=null){
			if(refreshMenuItem!=null){
				refreshMenuItem.setVisible(false);
			}
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void hideRefreshIndicator() {
		if(getActivity()!=null){
			if(refreshMenuItem!=null){
				refreshMenuItem.setVisible(true);
			}
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	public void updateGridView() {
		gridView = (StickyGridHeadersGridView) getActivity().findViewById(R.id.news_grid);
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnScrollListener(mPauseListener);
	}

	/**
	 * Example: with a stored time ten minutes ago the difference is 600000, under 900000, so
	 * nothing happens unless forced; after twenty minutes a download starts. Both callers pass
	 * true.
	 */
	private void updateNewsFeeds(boolean forceDownload){

		if(downloadTask!=null && downloadTask.getStatus()!=AsyncTask.Status.FINISHED){
			downloadTask.cancel(true);
		}
		Long now = System.currentTimeMillis();
		Long lastDownloadTimestamp = sharedPreferences.getLong(LAST_NEWS_DOWNLOAD, 0);
		Long difference = now-lastDownloadTimestamp;  
		if(difference> DOWNLOAD_INTERVAL || forceDownload){
			newsFeeds = new ArrayList<NewsFeedModel>();
			isListDataAvailable = false;
			showRefreshIndicator();
			downloadNewsFeed();
		}	

	}

	private void downloadNewsFeed() {
        // Copies title and URL of the feed at showingGroupPosition into a fresh model for the task
        // to fill.
        NewsFeedModel feedModel = new NewsFeedModel();
        feedModel.title = mCurrentStation.getNewsFeeds().get(showingGroupPosition).getTitle();
        feedModel.url = mCurrentStation.getNewsFeeds().get(showingGroupPosition).getUrl();
		downloadTask = new DownloadNewsSegmentsTask(feedModel);
		downloadTask.execute();
	}


	private class DownloadNewsSegmentsTask extends AsyncTask<Void, Void, Void> {

		private final NewsFeedModel newsFeedModel;
		private boolean isDeviceOnline;

		public DownloadNewsSegmentsTask(NewsFeedModel newsFeedModel) {
			this.newsFeedModel = newsFeedModel;
		}

		@Override
		protected void onPreExecute() {

			// isDeviceOnline stays false when offline, so doInBackground skips the fetch and
			// segments keep their initial value.
			synchronized (NewsCategoryActivity.this) {
				if (App.isDeviceOnline()) {
					isDeviceOnline = true;
				}
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (isDeviceOnline) {
				if (mCurrentStation != null) {
					Log.d(TAG, String.format("feedUrl is %s", newsFeedModel.url));
					try {
                        // A malformed URL is only printed; segments are then left unset.
                        newsFeedModel.segments = LiveFeeds.fetchNews(new URL(newsFeedModel.url), null,0, null, null, null);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "feedUrl is null");
					newsFeedModel.segments = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {

			// A null segments list means the fetch did not produce data, so the connection-problem
			// view is shown.
			if (newsFeedModel.segments == null) {
				connectionProblemView.setVisibility(View.VISIBLE);
			} else {
				connectionProblemView.setVisibility(View.GONE);
			}
				// Both adapters are created only once and keep the list instance passed here.
				if(expandedNewsAdapter==null){
				expandedNewsAdapter = new ExpandedNewsAdapter(NewsCategoryActivity.this, newsFeeds);
                expandedNewsAdapter.isGroupViewHidden = true;
				expandedNewsListView.setAdapter(expandedNewsAdapter);
			}
			if(gridNewsAdapter==null){
				gridNewsAdapter = new GridNewsAdapter(getActivity(), newsFeeds);
                gridNewsAdapter.isGroupViewHidden = true;
                // The grid shows its arrow only when the station displays fewer than 25 segments.
                if (mCurrentStation.getNewsFeedsSegmentsToDisplay() < 25) {
                    gridNewsAdapter.setArrowShowed(true);
                }
                gridView.setAdapter(gridNewsAdapter);
            }
			// The model is appended even when its segments are null.
			newsFeeds.add(newsFeedModel);
			if (!isListDataAvailable) {
				expandedNewsAdapter.setNewsFeeds(newsFeeds);
				expandedNewsAdapter.notifyDataSetChanged();
				
				gridNewsAdapter.setNewsFeeds(newsFeeds);
                gridNewsAdapter.notifyDataSetChanged();
			}
			// The time is stored whether or not the fetch succeeded, so the next age check counts
			// from this attempt.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(LAST_NEWS_DOWNLOAD, System.currentTimeMillis());
			editor.commit();
			isListDataAvailable = true;
			hideRefreshIndicator();
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled task changes
		 * no views and leaves the spinner as it is.
		 */
		@Override
		protected void onCancelled() {
		}

	}


AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions map straight to segments through the grid adapter.
        Segment segment = gridNewsAdapter.getItem(position);
		SegmentDetailsActivity.start(NewsCategoryActivity.this.getActivity(), (segment));
	}
	};

	ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The group position indexes the adapter's list of models and the child position
            // indexes that model's segments.
            Segment segment =  expandedNewsAdapter.getData().get(groupPosition).segments.get(childPosition);
			SegmentDetailsActivity.start(NewsCategoryActivity.this, segment);
			return false;
		}
	};

	ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Returning true consumes the tap, so groups cannot be collapsed or expanded by the
			// user.
			return true;
		}
	};

}
