/*
 * Detail page for one schedule listing: title, description, alarm control, program logo and a
 * button that opens the matched show. The Listing object travels from start to onCreate through a
 * static field rather than the intent, while call sign and channel id go in extras; after a
 * rotation the instance retains the listing, and after the process ends the page closes.
 */
package com.calravel.pra.pbs.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.pbs.schedule.alarm.ScheduleAlarmView;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.utils.DrawableUtils;

public class TvProgramActivity extends BaseActivity {

    private static final String EXTRA_CALL_SIGN = App.keys.extra("CALL_SIGN");
    private static final String EXTRA_CHANNEL_ID = App.keys.extra("CHANNEL_ID");

    /**
     * Handoff slot holding at most one listing between start and the next onCreate, which empties
     * it.
     */
    private static Listing sListing;

    private Listing mListing;
    private String mScheduleCallSign;
    private String mChannelId;
    
    public static void start(Context context, Listing listing, String scheduleCallSign, String channelId) {
        LangUtils.require(listing != null, "Listing can't be null");
        LangUtils.require(scheduleCallSign  != null, "scheduleCallSign can't be null");
        LangUtils.require(channelId != null, "channelId can't be null");
        // Stores the listing before startActivity so it is in place when the new activity's
        // onCreate runs.
        passArgs(listing, channelId);

        context.startActivity(new Intent(context, TvProgramActivity.class)
        .putExtra(EXTRA_CALL_SIGN, scheduleCallSign)
        .putExtra(EXTRA_CHANNEL_ID, channelId));
    }

    private static void passArgs(Listing listing, String channelId) {
        // The previous handoff must have been taken by an onCreate before another start.
        LangUtils.assertion(sListing == null, "The previously passed argument isn't clear");
        sListing = listing;
    }

    private static void retrieveArgs(TvProgramActivity activity) {
        // A recreated activity (after a rotation) keeps the listing it retained.
        activity.mListing = (Listing) activity.getLastCustomNonConfigurationInstance();
        // The static slot is consulted only for a fresh launch, when nothing was retained.
        if (activity.mListing == null) {
            LangUtils.assertion(sListing != null, "sListing == null. You launch activity incorrectly. Use starter methods.");
            activity.mListing = sListing;
            // Cleared right away so the next start can pass a new listing.
            sListing = null;
        }

        Intent activityStarter = activity.getIntent();
        activity.mScheduleCallSign = activityStarter.getStringExtra(EXTRA_CALL_SIGN);
        activity.mChannelId = activityStarter.getStringExtra(EXTRA_CHANNEL_ID);

        LangUtils.assertion(activity.mScheduleCallSign != null, "TvProgramActivity launched incorrectly. Use starter.");
        LangUtils.assertion(activity.mChannelId != null, "TvProgramActivity launched incorrectly. Use starter.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        // After the process was ended nothing holds the listing, so the page closes on the
        // schedule it was opened from.
        if (savedInstanceState != null && getLastCustomNonConfigurationInstance() == null) {
            finish();
            return;
        }
        retrieveArgs(this);

        setContentView(R.layout.activity_tv_program);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.program_name).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.title)).setText(mListing.title);
        ((TextView) findViewById(R.id.text)).setText(description());
        ((ScheduleAlarmView) findViewById(R.id.item_alarm)).setListing(mListing);

        ImageView icon = findViewById(R.id.schedule);
        DrawableUtils.addPressetState(icon, new PorterDuffColorFilter(Color.rgb(75,75,75), PorterDuff.Mode.OVERLAY));
        // The show button is hidden when no program was matched or the program is disabled;
        // INVISIBLE keeps its space in the layout.
        if (mListing.program == null || !mListing.program.isEnabled()) icon.setVisibility(View.INVISIBLE);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = mListing.program != null ? mListing.program.getShowId() : null;
                ShowActivity.starter(id).start(view.getContext());
            }
        });

        // Images are cached in memory and on disk, and the placeholder is shown both for a null
        // URL and for a failed load.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .showImageForEmptyUri(R.drawable.pbs_no_image_available)
        .showImageOnFail(R.drawable.pbs_no_image_available)
        .build();

        // A listing without a matched program passes a null URL, which shows the placeholder.
        String mUrl = mListing.program != null ? mListing.program.getProgramLogo() : null;
        ImageView image = findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(mUrl, image, options);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mListing;
    }

    /**
     * Puts the episode description first, separated by a blank line, when it is non-empty: episode
     * "Part 2" and description "A series" give "Part 2\n\nA series"; otherwise only the
     * description is shown.
     */
    private String description() {
        String episode = mListing.episode_description;
        return LangUtils.isNotEmpty(episode) ? episode + "\n\n" + mListing.description : mListing.description;
    }
}
