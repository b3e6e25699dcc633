/*
 * Loads today's and tomorrow's schedule for one station through a ScheduleManager and gives the
 * holder the listings that match the channel id. loadSchedule shows progress and starts both
 * requests. Each request first disposes its own earlier subscription. Day-one results go to
 * updateViews and day-two results go to updateViews2. A null result or an error shows the generic
 * error message.
 */
package com.calravel.adapters.stationlayout;

import com.calravel.adapters.stationlayout.holders.PbsScheduleHolder;
import com.calravel.pra.pbs.schedule.ScheduleManager;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class PbsVisualGridState {

  private final ScheduleManager mScheduleManager;

  public final String mScheduleCallSign;
  public final String mChannelId;
  private Schedule mSchedule, mSchedule2;
  private List<Listing> mListings, mListings2;
  /**
   * The live subscriptions, one per day; each is disposed before it is replaced, so a late result
   * from an older request cannot reach the holder.
   */
  public Disposable asyncState, asyncState2;
  public PbsScheduleHolder holder;

  public PbsVisualGridState(PbsScheduleHolder holder, Station station, String scheduleCallSign, String channelId) {
    mChannelId = channelId;
    mScheduleCallSign = scheduleCallSign;
    mScheduleManager = new ScheduleManager(scheduleCallSign, station.getId());
    this.holder = holder;
  }

  public void loadSchedule(){
    // Progress is hidden only by the day-one callbacks, so day two does not affect it.
    holder.showProgress();
    loadScheduleDay1();
    loadScheduleDay2();
  }

  private void loadScheduleDay1(){
    if (asyncState != null) {
      asyncState.dispose();
    }
    asyncState = mScheduleManager.loadScheduleWithImages(DateTime.now())
            .subscribe(this::onRequestSuccess1, error -> {
              holder.hideProgress();
              onRequestFailure(error);
            });
  }

  private void loadScheduleDay2(){
    if (asyncState2 != null) {
      asyncState2.dispose();
    }
    // Adds one day to the current time, which asks for tomorrow's schedule.
    asyncState2 = mScheduleManager.loadScheduleWithImages(DateTime.now().plus(Days.ONE))
            .subscribe(this::onRequestSuccess2, this::onRequestFailure);
  }

  public void onRequestFailure(Throwable error) {
      holder.showGenericErrorMsg();
  }

  public void onRequestSuccess1(Schedule result) {
    holder.hideProgress();
    if(result != null) {
      mSchedule = result;
      mListings = mSchedule.searchFeedListingsByShortName(mChannelId);
      holder.updateViews(mListings);
    } else {
      holder.showGenericErrorMsg();
    }

  }

  public void onRequestSuccess2(Schedule result) {
    if(result != null) {
      mSchedule2 = result;
      mListings2 = mSchedule2.searchFeedListingsByShortName(mChannelId);
      holder.updateViews2(mListings2);
    } else {
      holder.showGenericErrorMsg();
    }

  }

  public List<Listing> getListings() {
    return mListings;
  }


  /**
   * Reads mSchedule, which only onRequestSuccess1 sets, so call this only after the day-one load
   * has succeeded.
   */
  public boolean isToday() {
    return TimeUtils.isToday( mSchedule.getDate() );
  }
}
