/*
 * Cycles through the live stations, showing each one's name and current program for a fixed
 * interval. While the row is attached to a window, a java.util.Timer fires on its own thread and
 * posts to a Handler created with the holder. The posted step advances the shared index and calls
 * update, which wraps the index if the station list shrank and sets both text views.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.nowplaying.LoadSchedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.TimeUtils;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduleHolder extends Holder {
  private final Handler mHandler = new Handler();

  private final TextView mTitleTextView;
  private final TextView mProgramTextView;

  private Timer mTimer;
  /**
   * Index into the live station list; showNextSchedule advances it and sets it back to 0 once it
   * reaches the list size.
   */
  private int mCurrentStreamIndex;

  /**
   * The rotation timer starts when the row is attached, fires at once and then once per interval,
   * and is cancelled when the row is detached.
   */
  public ScheduleHolder(ViewGroup parent, HolderContext context) {
    super(R.layout.item_live_schedule, parent);

    mTitleTextView = (TextView) Ui.findView(itemView, R.id.title);
    mProgramTextView = (TextView) Ui.findView(itemView, R.id.programTextView);

    Resources resources = parent.getResources();
    // The interval comes from an integer resource, treated as seconds and converted by
    // TimeUtils.seconds into the Timer period.
    long delay = TimeUtils.seconds(resources.getInteger(R.integer.stationLayoutScheduleRotationTime));

    // Follows the item view itself, so rows placed without a RecyclerView are covered too.
    itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        scheduleTimer(itemView, delay);
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        // Cancels the current timer on detach; the next attach creates a fresh one.
        mTimer.cancel();
      }
    });
  }

  @Override
  public void update(ListItem<StationLayout> item) {
    // The station list can shrink between rotations, so the index is wrapped here as well.
    List<Station> stations = App.ctx().model().getLiveStations();
    // With no live stations the texts stay as they were.
    if (stations.size() == 0) {
      return;
    }
    if (stations.size() <= mCurrentStreamIndex) {
      mCurrentStreamIndex = 0;
    }
    Station station = stations.get(mCurrentStreamIndex);

    Resources resources = itemView.getResources();
    String schedulePrefix = resources.getString(R.string.stationLayoutScheduleTitlePrefix);
    String programPrefix = resources.getString(R.string.stationLayoutScheduleProgramPrefix);

    mTitleTextView.setText(schedulePrefix + station.getName());
    // Can be null, and then only the prefix is shown.
    String scheduleText = Strings.nullToEmpty(LoadSchedule.STATION_CURRENT_PROGRAM_MAP.get(station.getId()));
    mProgramTextView.setText(programPrefix + scheduleText);
  }

  private void scheduleTimer(final View view, long schedulerRotationTime) {
    // Cancelling an earlier timer keeps repeated attach events from leaving several running.
    if (mTimer != null) {
      mTimer.cancel();
    }

    mTimer = new Timer();
    // Because showNextSchedule increments before calling update, the first tick shows index 1 when
    // there are at least two stations, and index 0 when there is only one.
    mTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the Timer's own thread, and the post moves the view changes onto the
        // Handler's thread.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            showNextSchedule(view);
          }
        });
      }
    }, 0, schedulerRotationTime);
  }

  private void showNextSchedule(final View view) {
    mCurrentStreamIndex++;
    if (App.ctx().model().getLiveStations().size() <= mCurrentStreamIndex) {
      mCurrentStreamIndex = 0;
    }

    if (view != null) {
      // update never reads its item argument, so null is enough here.
      update(null);
    }
  }
}
