/*
 * Shows one segment and keeps it in mSegment, which the share menu, the player row and the video
 * launcher all read. onCreate reads the Launcher extras. A segment is shown at once. A program id
 * starts an RxJava load of its latest episode on an io thread, and the result comes back on the
 * main thread to be shown or to end the screen. With neither, the screen finishes with a toast.
 * showSegment fills every view and rebinds every button each time it runs, so the audio service's
 * change callback can call it again between onResume and onPause.
 */
package com.calravel.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.PlayerControl;
import com.calravel.fragments.LiveFragment;
import com.calravel.model.StationLayouts;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.ShareUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import static com.google.common.base.Strings.nullToEmpty;
import static com.calravel.player.util.Youtube.isYoutubeUrl;

/**
 * The screen of one segment (episode, story or news item): picture, title, air date and authors,
 * the description as HTML, and actions to play its audio (through the player panel's "play this
 * segment" row), watch its video, open its link and share it. Opened with a segment, or with a
 * program id, in which case the program's latest episode (of the last LAST_EPISODE_DAYS days) is
 * loaded first. A station layout, when given, names the live-screen section it was opened from.
 */
public class SegmentDetailsActivity extends BaseActivity {
    private static final String TAG = SegmentDetailsActivity.class.getSimpleName();
    /**
     * Width of the search window in lastEpisode, counted back from the current moment in calendar
     * days.
     */
    static final int LAST_EPISODE_DAYS = 30;
    /**
     * Item id of the share action; onPrepareOptionsMenu and onOptionsItemSelected find the item by
     * it.
     */
    private static final int MENU_SHARE = 1;

    /**
     * Null until showSegment first runs, including while the last episode loads; the share item
     * stays hidden until then.
     */
    private Segment mSegment;
    /**
     * Set once in onCreate; when non-null, watchVideo reports the live section as the video's
     * parent, otherwise the program.
     */
    private StationLayout mStationLayout;
    /**
     * The pending last-episode load, if any; it is disposed in onDestroy so its callbacks no
     * longer reach the activity.
     */
    private Disposable mLoading;

    ///////////////////////////////////////////////////////////////////////////
    // Starters
    ///////////////////////////////////////////////////////////////////////////

    public static void start(Context context, Segment segment) {
        new Launcher().segment(segment).start(context);
    }

    public static void start(Context context, Segment segment, StationLayout stationLayout) {
        new Launcher().segment(segment).stationLayout(stationLayout).start(context);
    }

    /**
     * The id is stored only when non-null; with a null id and no segment, onCreate finishes with
     * the reselect toast.
     */
    public static void start(Context context, Integer programId, StationLayout stationLayout) {
        new Launcher().programId(programId).stationLayout(stationLayout).start(context);
    }

    /**
     * A link to the segment's page, appended to descriptions; empty for no URL.
     */
    public static Optional<String> linkBlock(String url) {
        // A null or empty URL yields an empty Optional, so callers appending orElse("") add
        // nothing.
        if (LangUtils.isEmpty(url)) return Optional.empty();
        // The one escaped string serves as both href and visible text, so quotes, ampersands and
        // angle brackets in the URL are written as entities.
        final String href = TextUtils.htmlEncode(url);
        return Optional.of("<p><a href=\"" + href + "\">" + href + "</a></p>");
    }

    /**
     * A video's picture linking to the video, put into descriptions in place of an embedded
     * player; tapping it in this screen plays the video. The arguments may hold "$1"-style group
     * references, so nothing here adds a '$' or '\'.
     */
    public static String createVideoBlock(String videoUrl, String imageUrl) {
        return "<p><a href=\"" + videoUrl + "\"><img src=\"" + imageUrl + "\" style=\"max-width:100%\"/></a></p>";
    }

    public static VideoPlayerActivity.Launcher segmentVideoLauncher(Segment segment) {
        // Every field comes from the segment alone. Title and description pass through
        // Html.fromHtml, which drops their tags. The description gets the link block appended
        // before conversion. The share data is set by the consumer from shareInfoBuilder, handed
        // to accept. watchVideo later replaces the video path.
        return new VideoPlayerActivity.Launcher()
                .segment(segment)
                .imageUrl(segment.getImageUrl())
                .videoPath(segment.getVideoUrl())
                .videoTitle(Html.fromHtml(nullToEmpty(segment.getTitle())).toString())
                .description(Html.fromHtml(nullToEmpty(segment.getSegmentDescription())
                        + linkBlock(segment.getUrl()).orElse("")))
                .videoSubtitle(segment.formatAuthors())
                .accept(shareInfoBuilder(segment));
    }

    /**
     * What the video screen's share button sends: the segment's title as subject and text, and its
     * page (or else its video) as the URL.
     */
    public static Consumer<VideoPlayerActivity.Launcher> shareInfoBuilder(Segment segment) {
        // The lambda reads the segment when it runs, not when it is created.
        return launcher -> {
            final String title = Html.fromHtml(nullToEmpty(segment.getTitle())).toString();
            // The page URL wins when non-empty; for a segment with an empty page URL, whatever
            // getVideoUrl returns is shared, null included.
            final String url = LangUtils.isNotEmpty(segment.getUrl()) ? segment.getUrl() : segment.getVideoUrl();
            launcher.shareSubject(title)
                    .shareText(title)
                    .shareUrl(url);
        };
    }

    public Segment getSegment() {
        // Null before the first showSegment, for example while the last episode is still loading.
        return mSegment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity in its onCreate; then no view or
        // extra is touched.
        if (isFinishing()) return;

        setContentView(R.layout.activity_segment_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Launcher.from copies this activity's intent, so the getters below read back the extras
        // that the start methods wrote.
        final Launcher launcher = Launcher.from(this);
        mStationLayout = launcher.stationLayout();
        // A segment extra takes precedence over a program id when both are present.
        if (launcher.segment() != null) {
            showSegment(launcher.segment());
        } else if (launcher.programId() != null) {
            loadLastEpisode(launcher.programId());
        } else {
            finishWithNoSegment();
        }
    }

    /**
     * While shown, the screen follows the player when it moves on to another segment of the show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each callback from the service runs showSegment, which redraws the whole screen for the
        // new segment.
        App.getAudioService().setOnSegmentChangeListener(this::showSegment);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so segment changes stop reaching the screen once it leaves
        // the foreground.
        App.getAudioService().setOnSegmentChangeListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mLoading is null when the screen opened with a segment; disposing a load that already
        // finished has no effect.
        if (mLoading != null) mLoading.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.popup_share_title)
                .setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The item is added even with no segment yet; onPrepareOptionsMenu decides whether it
        // shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem share = menu.findItem(MENU_SHARE);
        // showSegment invalidates the menu, which re-runs this check once mSegment is set.
        if (share != null) share.setVisible(mSegment != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Content
    ///////////////////////////////////////////////////////////////////////////

    private void loadLastEpisode(int programId) {
        final View progress = findViewById(R.id.segment_details_progress);
        progress.setVisibility(View.VISIBLE);
        // lastEpisode calls the stations service, so it runs on an io thread. A returned segment
        // goes to showSegment on the main thread. A null return makes Maybe.fromCallable complete
        // empty, and that goes to the third subscribe argument. An error goes to the second. Both
        // of those finish the screen.
        mLoading = Maybe.fromCallable(() -> lastEpisode(programId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((s, e) -> progress.setVisibility(View.GONE))
                .subscribe(this::showSegment, e -> finishWithNoSegment(), this::finishWithNoSegment);
    }

    /**
     * The latest-aired segment of the program within the last LAST_EPISODE_DAYS days, with the
     * program set on it; null when there is none.
     */
    private Segment lastEpisode(int programId) {
        final Calendar from = Calendar.getInstance();
        // Calendar carries across month ends itself: run on the 31st of a month, stepping back 30
        // days gives the 1st at the same time of day.
        from.add(Calendar.DAY_OF_MONTH, -LAST_EPISODE_DAYS);
        final Program program = getStationsService().getOnDemandProgramSegments(programId, from.getTime(), new Date());
        // A null program or a null segment list both mean there is no episode; the caller then
        // finishes the screen.
        if (program == null || program.getSegments() == null) return null;

        Segment last = null;
        // Keeps the latest air date. The first segment is taken as a start. A dated segment
        // replaces an undated one or an earlier one. An undated segment replaces nothing, and ties
        // keep the earlier entry because after is strict. Example: air dates [none, day 3, day 1]
        // end on day 3. An empty list returns null.
        for (Segment segment : program.getSegments()) {
            if (last == null || (segment.getAirDate() != null
                    && (last.getAirDate() == null || segment.getAirDate().after(last.getAirDate())))) {
                last = segment;
            }
        }
        // The program is attached only when missing, so showSegment can put the program's title in
        // the bar and offerAudio can use its logo.
        if (last != null && last.getProgram() == null) last.setProgram(program);
        return last;
    }

    private void finishWithNoSegment() {
        Toast.makeText(this, R.string.segment_details_activity_please_reselect_the_program, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showSegment(Segment segment) {
        // Set first, because the click listeners and offerAudio read mSegment rather than the
        // argument.
        mSegment = segment;
        final Program program = segment.getProgram();
        // The bar prefers a non-empty program title, else the segment title with its HTML tags
        // removed.
        getSupportActionBar().setTitle(program != null && LangUtils.isNotEmpty(program.getTitle())
                ? program.getTitle() : Html.fromHtml(nullToEmpty(segment.getTitle())).toString());

        final ImageView image = findViewById(R.id.segment_details_image);
        // The picture falls back from the segment's image to the program logo; with neither, the
        // view is hidden and no load starts.
        final String imageUrl = LangUtils.isNotEmpty(segment.getImageUrl()) ? segment.getImageUrl()
                : program != null ? program.getProgramLogo() : null;
        image.setVisibility(LangUtils.isNotEmpty(imageUrl) ? View.VISIBLE : View.GONE);
        if (LangUtils.isNotEmpty(imageUrl)) ImageLoader.getInstance().displayImage(imageUrl, image);

        ((TextView) findViewById(R.id.segment_details_title)).setText(Html.fromHtml(nullToEmpty(segment.getTitle())));

        // Air date and authors are joined with a bullet, each left out when missing, and the line
        // is hidden when both are. Example: a dated segment without authors shows only the
        // long-form date.
        final List<String> info = new ArrayList<>();
        if (segment.getAirDate() != null) info.add(DateFormat.getDateInstance(DateFormat.LONG).format(segment.getAirDate()));
        if (LangUtils.isNotEmpty(segment.formatAuthors())) info.add(segment.formatAuthors());
        final TextView infoView = findViewById(R.id.segment_details_info);
        infoView.setText(TextUtils.join(" \u2022 ", info));
        infoView.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);

        final WebView description = findViewById(R.id.segment_details_description);
        // JavaScript is turned off for the description, so its HTML is shown as static content.
        description.getSettings().setJavaScriptEnabled(false);
        // Returning true for every link keeps the WebView from navigating; openLink decides where
        // each tapped link goes.
        description.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });
        description.loadDataWithBaseURL(null, nullToEmpty(segment.getSegmentDescription())
                + linkBlock(segment.getUrl()).orElse(""), "text/html", "utf-8", null);

        final View play = findViewById(R.id.segment_details_play);
        // The same test, audio present and player not hidden, also decides below whether the
        // player row is offered at once.
        play.setVisibility(segment.hasAudio() && !segment.isHidePlayer() ? View.VISIBLE : View.GONE);
        play.setOnClickListener(v -> offerAudio());

        final View watch = findViewById(R.id.segment_details_watch);
        // The watch and link buttons are hidden for empty URLs, so their listeners only run with a
        // non-empty URL.
        watch.setVisibility(LangUtils.isNotEmpty(segment.getVideoUrl()) ? View.VISIBLE : View.GONE);
        watch.setOnClickListener(v -> watchVideo(segment.getVideoUrl()));

        final View link = findViewById(R.id.segment_details_link);
        link.setVisibility(LangUtils.isNotEmpty(segment.getUrl()) ? View.VISIBLE : View.GONE);
        link.setOnClickListener(v -> openInBrowser(segment.getUrl()));

        supportInvalidateOptionsMenu();
        // The row is offered automatically only when the audio service is not already on this
        // segment; a null current segment counts as different.
        if (segment.hasAudio() && !segment.isHidePlayer() && !segment.equals(App.getAudioService().getSegment())) {
            offerAudio();
        }
    }

    /**
     * Shows the player panel's "play this segment" row for this segment.
     */
    private void offerAudio() {
        // Forces the on-demand row visible and hands the player this segment. The picture is the
        // program logo, or the segment's image when there is no program. mSegment is always set
        // here, since only showSegment and the play button call this.
        final PlayerControl player = findViewById(R.id.player);
        final Program program = mSegment.getProgram();
        player.forceOnDemandVisibility(true);
        player.setTempAudioSegment(mSegment, program != null ? program.getProgramLogo() : mSegment.getImageUrl());
    }

    private void watchVideo(String videoUrl) {
        // Builds from the segment's own launcher, then overrides only the video path. A YouTube
        // link from the description therefore plays with this segment's title, text and share
        // data.
        final VideoPlayerActivity.Launcher launcher = segmentVideoLauncher(mSegment).videoPath(videoUrl);
        // The parent type and name tell the video screen where it was opened from. It is either
        // the live section named by the station layout, or ProgramDetailsActivity with the program
        // title, which is null without a program.
        if (mStationLayout != null) {
            launcher.parentType(LiveFragment.class.getSimpleName())
                    .parentName(StationLayouts.getNameForAnalytic(mStationLayout));
        } else {
            final Program program = mSegment.getProgram();
            launcher.parentType(ProgramDetailsActivity.class.getSimpleName())
                    .parentName(program != null ? program.getTitle() : null);
        }
        launcher.start(this);
    }

    /**
     * A link in the description: the segment's own video or a YouTube link plays in the video
     * screen, anything else opens in the browser.
     */
    private void openLink(String url) {
        // A link equal to the segment's own video URL, such as a createVideoBlock picture built
        // with it, opens the video screen like any YouTube link.
        if (url.equals(mSegment.getVideoUrl()) || isYoutubeUrl(url)) {
            watchVideo(url);
        } else {
            openInBrowser(url);
        }
    }

    private void openInBrowser(String url) {
        // With no app to view the URL, the failure is only logged and the tap shows nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity to open " + url, e);
        }
    }

    private void share() {
        // Uses the station now playing, else the primary station. When both are null, the bookmark
        // choice does nothing.
        final Station station = shareStation();
        final ShareUtils shareUtils = new ShareUtils();
        shareUtils.updateShareItems(this, station, mSegment);
        // The tapped index is looked up in the share types that updateShareItems prepared, so both
        // calls must run in this order on the same ShareUtils.
        shareUtils.showShareDialog(this, station, (dialog, which) -> {
            final String type = shareUtils.getShareTypes().get(which);
            if (ShareUtils.EMAIL_TYPE.equals(type)) {
                ShareUtils.shareThroughEmail(this, mSegment);
            } else if (ShareUtils.SMS_TYPE.equals(type)) {
                ShareUtils.shareWithSmsOnDemand(this, station, mSegment);
            } else if (ShareUtils.TWITTER_TYPE.equals(type)) {
                ShareUtils.shareWithTwitterOnDemand(this, station, mSegment);
            } else if (ShareUtils.FACEBOOK_TYPE.equals(type)) {
                ShareUtils.shareWithFacebookOnDemand(this, station, mSegment);
            } else if (ShareUtils.BOOKMARK_TYPE.equals(type) && station != null) {
                ShareUtils.shareThroughBookmark(this, station.getId(), mSegment, getStationsService());
            }
        }, mSegment);
    }

    private static Station shareStation() {
        final Station playing = App.getAudioService().getStation();
        return playing != null ? playing : App.ctx().model().getPrimaryStation();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Launcher
    ///////////////////////////////////////////////////////////////////////////

    public static class Launcher extends BaseIntentBuilder<Launcher> {
        /**
         * Keys of the three extras; the segment and the station layout are stored as Serializable
         * values, the program id as an int.
         */
        private static final String EXTRA_SEGMENT = App.keys.extra("SEGMENT_DETAILS_SEGMENT");
        private static final String EXTRA_PROGRAM_ID = App.keys.extra("SEGMENT_DETAILS_PROGRAM_ID");
        private static final String EXTRA_STATION_LAYOUT = App.keys.extra("SEGMENT_DETAILS_STATION_LAYOUT");

        public Launcher() {
            super(SegmentDetailsActivity.class);
        }

        public static Launcher from(Activity activity) {
            // Wraps the activity's own intent, so the getters read back what the setters wrote
            // when the screen was started.
            return new Launcher().copyFrom(activity.getIntent());
        }

        public Launcher segment(Segment segment) {
            extras().putSerializable(EXTRA_SEGMENT, segment);
            return this;
        }

        public Segment segment() {
            // Null when the screen was started without a segment.
            return (Segment) extras().getSerializable(EXTRA_SEGMENT);
        }

        public Launcher programId(Integer programId) {
            // A null id stores nothing, so programId() can tell an absent id from 0 through
            // containsKey.
            if (programId != null) extras().putInt(EXTRA_PROGRAM_ID, programId);
            return this;
        }

        public Integer programId() {
            return extras().containsKey(EXTRA_PROGRAM_ID) ? extras().getInt(EXTRA_PROGRAM_ID) : null;
        }

        public Launcher stationLayout(StationLayout stationLayout) {
            extras().putSerializable(EXTRA_STATION_LAYOUT, stationLayout);
            return this;
        }

        public StationLayout stationLayout() {
            return (StationLayout) extras().getSerializable(EXTRA_STATION_LAYOUT);
        }
    }
}
