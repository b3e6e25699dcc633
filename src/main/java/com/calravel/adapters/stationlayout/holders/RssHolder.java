/*
 * Shows a station layout's segment list as a grid. The grid is either fitted to the screen width
 * and laid out vertically, or a horizontally scrolling strip, and it can auto-scroll on a timer.
 * update reads the row's RssGridState and passes this holder, as Consumer of the segment list, to
 * AsyncExtra.refresh. The grid is built at once when data is present; otherwise a progress bar
 * shows until accept receives a list. The scroll position is saved into the state on each
 * scroll-state change and restored at the end of each update. Auto-scroll is a Handler that
 * reposts its own message and is stopped when the hosting activity stops.
 */
package com.calravel.adapters.stationlayout.holders;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.adapters.stationlayout.RssGridAdapter;
import com.calravel.adapters.stationlayout.RssGridState;
import com.calravel.async.AsyncExtra;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.RssItem;
import com.calravel.messaging.GoogleServices;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.LogUtils;

import java.util.Collections;
import java.util.List;

public class RssHolder extends Holder
    implements Consumer<List<Segment.ShortInfo>>, DefaultActivityLifecycleCallbacks {

  static final String TAG = RssHolder.class.getSimpleName();

  private final Context mContext;
  private final ProgressBar mProgressBar;
  private final RecyclerView mGridView;
  private final Autoscroll autoscroll;

  /**
   * Set in update; the scroll listener and animatedUpdateWith read it, so both rely on update
   * having run first.
   */
  RssGridState mState;

  /**
   * Saves the first visible position and the left offset of the first child, for example position
   * 4 with its left edge at -120 px, so update can restore them. The cast works because
   * GridLayoutManager is a LinearLayoutManager.
   */
  final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
      int position = layoutManager.findFirstVisibleItemPosition();
      View firstView = layoutManager.getChildAt(0);
      if (firstView == null) {
        return;
      }
      int scrollDx = firstView.getLeft();
      LogUtils.v(TAG, "#onScrollStateChanged,position = [" + position + "], scrollDx = [" + scrollDx + "]");
      mState.scrollDx = scrollDx;
      mState.position = position;
    }

  };

  public RssHolder(ViewGroup parent, HolderContext ctx) {
    super(R.layout.item_live_rss, parent);

    mContext = parent.getContext();
    mProgressBar = (ProgressBar) Ui.find(itemView, R.id.progress_bar);
    mGridView = (RecyclerView) Ui.find(itemView, R.id.newsGridView);
    mGridView.addOnScrollListener(onScrollListener);

    // Starts as a single horizontal row; updLayoutManager later sets the orientation and span
    // count from the layout.
    GridLayoutManager layoutManager = new GridLayoutManager(mContext, /*spanCount*/ 1, RecyclerView.HORIZONTAL, false);
    mGridView.setLayoutManager(layoutManager);

    mGridView.setVerticalScrollBarEnabled(false);

    autoscroll = new Autoscroll();
  }

  @Override
  public void update(ListItem<StationLayout> item) {
    StationLayout station = item.value;
    RssGridState state = (RssGridState)item.getExtra();
    // A true result means state.getData() can be shown right away.
    boolean hasData = state.requestData();

    // Passes this holder as the Consumer; the returned state replaces mState.
    mState = (RssGridState)AsyncExtra.refresh(mState, state, this);

    if (hasData) {
      List<Segment.ShortInfo> items = state.getData();
      showGrid(station, LangUtils.isEmpty(items) ? Collections.emptyList() : items);
    } else {
      mProgressBar.setVisibility(View.VISIBLE);
      mGridView.setVisibility(View.INVISIBLE);
      // Reserves the grid's final height while loading: one item height when fitting width, else
      // item height times the vertical count, for example 120 px × 2 = 240 px.
      mGridView.getLayoutParams().height = station.isFitWidth() ? (int)RssItem.resolveLayoutHeight(station)
          : (int)(RssItem.resolveLayoutHeight(station) * station.getVerticalCount());
    }
    ((GridLayoutManager)mGridView.getLayoutManager()).scrollToPositionWithOffset(state.position, state.scrollDx);
  }

  @Override public void onActivityStopped(Activity activity) {
    // Only the stop of the activity hosting this row halts auto-scroll; stop events from other
    // activities are ignored.
    if (activity == itemView.getContext()) {
      autoscroll.stop();
      App.ctx().unregisterActivityLifecycleCallbacks(this);
    }
  }

  private void updLayoutManager(StationLayout layout, List<Segment.ShortInfo> data) {
    if (layout.isFitWidth()) {
      updLayoutManagerFitWidth(layout, data.size());
    } else {
      updLayoutManagerScroll(layout);
    }
  }

  private void updLayoutManagerFitWidth(StationLayout layout, int size) {
    mGridView.setHorizontalScrollBarEnabled(false);
    float height = RssItem.resolveLayoutHeight(layout);
    float width = RssItem.resolveLayoutWidth(layout);
    int verticalCount = layout.getVerticalCount();

    int rss_width = Ctx.res().getDisplayMetrics().widthPixels;
    float rss_item_width = layout.getDisplayStyle().isFitWidth()? rss_width: width;

    // Columns are the screen width divided by the item width, truncated. When the display style
    // fits the width, the item width equals the screen width and this is 1.
    int horizontalCount = (int)(rss_width / rss_item_width);

    // Fewer items than columns lowers the column count, for example 2 items with room for 4 gives
    // 2 columns; an empty list keeps the computed count.
    if (size > 0 && size < horizontalCount) {
      horizontalCount = size;
    }

    //Compute vertical count with respect to the size of RSS and horizontalCount.
    verticalCount = Math.min(verticalCount, (int)Math.ceil(((float)size) / horizontalCount));

    // Adds verticalCount / 3.5 dp on top of the rows, for example about 0.57 dp for 2 rows.
    float newHeight = height * verticalCount + Ui.dp2px(mContext, ((float)verticalCount) / ((float)3.5));

    mGridView.getLayoutParams().height = (int)newHeight;
    GridLayoutManager gridLayoutManager = (GridLayoutManager)mGridView.getLayoutManager();
    gridLayoutManager.setReverseLayout(false);
    gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
    gridLayoutManager.setSpanCount(horizontalCount);
  }

  /**
   * In the horizontal strip the span count is the number of rows, and the height is the item
   * height times that count.
   */
  private void updLayoutManagerScroll(StationLayout layout) {
    mGridView.setHorizontalScrollBarEnabled(true);
    float height = RssItem.resolveLayoutHeight(layout);
    int verticalCount = layout.getVerticalCount();
    mGridView.getLayoutParams().height = (int)(height * verticalCount);
    GridLayoutManager gridLayoutManager = (GridLayoutManager)mGridView.getLayoutManager();
    gridLayoutManager.setReverseLayout(false);
    gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
    gridLayoutManager.setSpanCount(verticalCount);
  }

  @Override
  public void accept(List<Segment.ShortInfo> shortInfos) {
    // A null list and an empty list both render an empty grid; a null list also sends a crash
    // report.
    if (LangUtils.isNotEmpty(shortInfos)) {
      animatedUpdateWith(shortInfos);
    } else {
      animatedUpdateWith(Collections.<Segment.ShortInfo>emptyList());
    }
    if (shortInfos == null) {
      GoogleServices.reportCrash(LangUtils.error("Possible NPE."));
    }
  }

  /**
   * Fades the grid in, then rebuilds it with the layout kept in mState.
   */
  public void animatedUpdateWith(List<Segment.ShortInfo> items) {
    Context ctx = mGridView.getContext();

    mGridView.setFocusable(false);

    Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
    animation.reset();
    mGridView.startAnimation(animation);
    showGrid(mState.stationLayout, items);
  }

  private void showGrid(StationLayout layout, List<Segment.ShortInfo> items) {
    Context ctx = mGridView.getContext();

    mProgressBar.setVisibility(View.GONE);
    mGridView.setVisibility(View.VISIBLE);

    // The height and span count are set before a new adapter is attached, so the first layout uses
    // them.
    updLayoutManager(layout, items);

    mGridView.setAdapter(new RssGridAdapter(ctx, layout, items));

    // A missing or negative delay counts as 0, which turns auto-scroll off; it also stays off when
    // touch exploration is on.
    int autoscrollDelay = (int)TimeUtils.seconds(MathUtils.optNonNegative(LangUtils.intValue(layout.getAutoscrollDelay())));
    // Stopping first keeps a rebind from leaving two self-reposting message chains.
    autoscroll.stop();
    if (autoscrollDelay > 0 && !App.isAccessibilityWithTouchEnabled()) {
      autoscroll.start(autoscrollDelay);

      //re-register so this callback is registered only once
      App.ctx().unregisterActivityLifecycleCallbacks(this);
      App.ctx().registerActivityLifecycleCallbacks(this);
    }
  }

  /**
   * The measurement and scroll run as a message posted to the grid, on the view's thread. At the
   * end of the strip it jumps back to item 0, so auto-scroll loops.
   */
  void scrollSegments() {
    if (mGridView != null) {
      mGridView.post(() -> {
        final int distance = getDistance();

        if (distance == 0) {
          return;
        }
        if (mGridView == null) {
          return;
        }
        if (mGridView.canScrollHorizontally(1)) {
          mGridView.smoothScrollBy(distance, 0);
        } else {
          mGridView.smoothScrollToPosition(0);
        }
      });
    }
  }

  /**
   * Returns the pixels to scroll so that the next item whose center is right of the grid's center
   * lands on it. For example, with a 1000 px grid, 300 px items and the first item at x=0, the
   * centers are at 150, 450 and 750, so the result is 750 − 500 = 250. A non-positive raw value
   * gets one item width added, so the result is positive whenever a child exists; with no child it
   * is 0.
   */
  private int getDistance() {
    final int recyclerViewWidth = this.mGridView.getWidth();

    final View view = this.mGridView.getChildAt(0);
    if (view == null) {
      return 0;
    }

    final int viewWidth = view.getWidth();
    final float viewX = view.getX();

    final float viewCenterPartInRecyclerSpaceX = viewX + (float)viewWidth;
    final float recyclerCenterPartX = (float)recyclerViewWidth / 2.0F;
    final float recyclerCenterInViewSpaceX = recyclerCenterPartX - viewCenterPartInRecyclerSpaceX;
    final float rotateDx = (float)viewWidth / 2.0F - recyclerCenterInViewSpaceX % (float)viewWidth;
    final int intRotateDx = (int)rotateDx;

    return intRotateDx <= 0 ? intRotateDx + viewWidth : intRotateDx;
  }

  /**
   * Created in the holder's constructor, so its messages run on that thread's looper.
   */
  private class Autoscroll extends Handler {
    private static final int MSG_AUTOSCROLL = 1;

    /**
     * Checked in handleMessage, so a message already being dispatched after stop does nothing.
     */
    private boolean stopped = true;

    void start(int delay) {
      stopped = false;
      // The delay rides in arg1 so that each handled message can reschedule itself with the same
      // interval.
      sendMessageDelayed(obtainMessage(MSG_AUTOSCROLL, delay, 0), delay);
    }

    void stop() {
      stopped = true;
      removeMessages(MSG_AUTOSCROLL);
    }

    @SuppressWarnings("ConstantConditions")
    @Override public void handleMessage(Message msg) {
      if (stopped) {
        return;
      }
      switch (msg.what) {
        case MSG_AUTOSCROLL: {
          scrollSegments();

          // Reposts a copy of the message, which keeps what and arg1, because the original is
          // recycled once handleMessage returns.
          sendMessageDelayed(Message.obtain(msg), msg.arg1);
        }
        break;
      }
    }
  }
}
