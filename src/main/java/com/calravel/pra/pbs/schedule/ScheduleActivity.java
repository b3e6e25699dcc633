/*
 * Screen that shows one station's TV schedule grid. start packs the call sign, channel id and
 * station id into intent extras, and onCreate reads them back and hands them to
 * PbsScheduleGridStationLayoutView, whose prepared view becomes the content, with an up button in
 * the action bar.
 */
package com.calravel.pra.pbs.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.schedule.grid.PbsScheduleGridStationLayoutView;

public class ScheduleActivity extends BaseActivity {
    private String mScheduleCallSign;//Schedule call sign
    private String mChannelId;
    private Integer mStationId;

    private static final String EXTRA_CALL_SIGN = App.keys.extra("CALL_SIGN");
    private static final String EXTRA_CHANNEL_ID = App.keys.extra("CHANNEL_ID");
    private static final String EXTRA_STATION_ID = App.keys.extra("STATION_ID");

    /**
     * Call sign and channel id are required; stationId may be null, in which case the screen reads
     * it back as 0.
     */
    public static void start(Context context, String scheduleCallSign, String channelId, Integer stationId) {
        LangUtils.require(scheduleCallSign != null, "scheduleCallSign can't be null");
        LangUtils.require(channelId != null, "channelId can't be null");

        Intent starter = new Intent(context, ScheduleActivity.class);
        starter.putExtra(EXTRA_CALL_SIGN, scheduleCallSign);
        starter.putExtra(EXTRA_STATION_ID, stationId);
        starter.putExtra(EXTRA_CHANNEL_ID, channelId);

        context.startActivity(starter);
    }

    private static void retrieveArgs(ScheduleActivity activity) {
        Intent activityStarter = activity.getIntent();
        activity.mScheduleCallSign = activityStarter.getStringExtra(EXTRA_CALL_SIGN);
        activity.mChannelId = activityStarter.getStringExtra(EXTRA_CHANNEL_ID);
        // Defaults to 0 when the extra is absent or was put as null.
        activity.mStationId = activityStarter.getIntExtra(EXTRA_STATION_ID, 0);

        // These assertions pass only for intents built by start.
        LangUtils.assertion(activity.mScheduleCallSign != null, "ScheduleActivity launched incorrectly. Use starter.");
        LangUtils.assertion(activity.mChannelId != null, "ScheduleActivity launched incorrectly. Use starter.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped if the activity is already finishing once super.onCreate returns.
        if (isFinishing()) return;
        retrieveArgs(this);

        PbsScheduleGridStationLayoutView rootView = new PbsScheduleGridStationLayoutView(this, mScheduleCallSign, mChannelId, mStationId);
        setContentView(rootView.prepareView(null, null));
        setTitle(R.string.pbs_schedule_tv_schedule);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
