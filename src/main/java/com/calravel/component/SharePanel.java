/*
 * Shows a row of share buttons (bookmark, email, Facebook, Twitter, SMS) for whatever the audio
 * service is playing and runs the share action for the one tapped. While the panel is visible it
 * listens to the player, and each switch between live and on-demand reloads the station and
 * segment and rebuilds the row. ShareUtils decides which share types apply; the panel removes all
 * its children and re-adds the matching buttons in the order of those types. Click handlers branch
 * on live mode: live shares use the most recent song and the now-playing schedule, on-demand
 * shares use the stored segment, and a live email may first ask whether to share now or later.
 */
package com.calravel.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.share.LiveShareActivity;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.messaging.GoogleServices;
import com.calravel.pra.common.Intents;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.model.ShareNowPlayingSchedule;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.utils.LogUtils;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.utils.ShareUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

public class SharePanel extends LinearLayout implements View.OnClickListener {

    private static final String TAG = SharePanel.class.getSimpleName();

    /**
     * Both player transitions lead to the same full refresh, because either one can change the
     * station, the segment and the set of share types that apply.
     */
    class AudioServiceListener implements Player.Callback {

        @Override
        public void onSwitchToLive(Station previousStation) {
            refreshData();
        }

        @Override
        public void onSwitchToOnDemand(Segment previousSegment) {
        	refreshData();
        }
    }

    /**
     * The buttons are looked up once and kept here because updateSharePanel detaches them all from
     * the panel; without these references they could not be added back.
     */
    private final ImageButton mFacebookButton;
    private final ImageButton mTwitterButton;
    private final ImageButton mBookmarkButton;
    private final ImageButton mEmailButton;
    private final View mMessageBtn;
    /**
     * A single callback instance is kept so that the add and remove calls on the audio service
     * refer to the same object.
     */
    private final Player.Callback mAudioServiceCallback;

    // Mutable station which might refer to either live or onDemand station

    private Station mStation;

    /**
     * The on-demand segment used by the share actions; in live mode the handlers ignore it.
     */
    private Segment mSegment;

    public SharePanel(Context context) {
        this(context, null);
    }

    public SharePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All buttons start attached with this panel as their click listener; the row is only reduced
     * to the applicable types once updateSharePanel runs.
     */
    public SharePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_share_panel, this);

        mFacebookButton = findViewById(R.id.facebookButton);
        mTwitterButton = findViewById(R.id.twitterButton);
        mBookmarkButton = findViewById(R.id.bookmarkButton);
        mEmailButton = findViewById(R.id.emailButton);
        mMessageBtn = findViewById(R.id.messageButton);
        mAudioServiceCallback = new AudioServiceListener();

        mFacebookButton.setOnClickListener(this);
        mTwitterButton.setOnClickListener(this);
        mBookmarkButton.setOnClickListener(this);
        mEmailButton.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The callback is registered while the panel is VISIBLE and removed on INVISIBLE or GONE.
        switch (visibility) {
            case VISIBLE:
                Log.d(TAG, "onVisibilityChanged() called with: visibility = [" + visibility + "]");
                App.getAudioService().addCallback(mAudioServiceCallback);
                // Refreshing on becoming visible catches any player changes that happened while
                // the callback was removed.
                refreshData();
                break;
            case INVISIBLE:
            case GONE:
                App.getAudioService().removeCallback(mAudioServiceCallback);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback on detach also covers a panel that leaves the window while still
        // visible and so never gets an INVISIBLE or GONE change.
        App.getAudioService().removeCallback(mAudioServiceCallback);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebookButton:
                onFacebookButtonClick();
                break;
            case R.id.twitterButton:
                onTwitterButtonClick();
                break;
            case R.id.bookmarkButton:
                onBookmarkButtonClick();
                break;
            case R.id.emailButton:
                onEmailButtonClick();
                break;
            case R.id.messageButton:
                onMessageBtnClick();
                break;
            default:
                LogUtils.e(TAG, "Unexpected Id");
        }
    }

    /**
     * Pulls the station and segment from the audio service, overwriting any values given through
     * the setters, then rebuilds the buttons.
     */
    public void refreshData() {
        mStation = App.getAudioService().getStation();
        mSegment = App.getAudioService().getSegment();
        updateSharePanel();
    }

    /**
     * The setters only store the value; updateSharePanel must be called for the buttons to reflect
     * it.
     */
    public void setStation(Station station) {
        mStation = station;
    }

    public void setSegment(Segment segment) {
        mSegment = segment;
    }

    /**
     * Live mode asks ShareUtils for the types of mStation with no segment; on-demand mode uses the
     * primary station with mSegment. If the primary station lookup throws, the error is reported
     * and the method returns before removeAllViews, so the current buttons stay as they were.
     */
    public void updateSharePanel() {
        final Context context = getContext();
        final ShareUtils shareUtils = new ShareUtils();
        if (isLiveMode()) {
            shareUtils.updateShareItems(context, mStation, null);
        } else {
            final Station primaryStation;
            try {
                primaryStation = getPrimaryStation();
            } catch (LangUtils.ApplicationErrorException e) {
                GoogleServices.reportCrash(e);
                return;
            }
            shareUtils.updateShareItems(context, primaryStation, mSegment);
        }

        final ArrayList<String> shareTypes = shareUtils.getShareTypes();

        // Each button can have only one parent, so the row is emptied before re-adding; a type
        // listed twice would make addView throw on the second add of the same view.
        removeAllViews();

        // Share type strings map to an index and the index to a button; an unknown string keeps -1
        // and is only logged. The bookmark button is added only when the current program is
        // bookmarkable.
        for (String type : shareTypes) {
            int typeIndex = -1;

            switch (type) {
                case "bookmark_type":
                    typeIndex = 0;
                    break;
                case "email_type":
                    typeIndex = 1;
                    break;
                case "facebook_type":
                    typeIndex = 2;
                    break;
                case "twitter_type":
                    typeIndex = 3;
                    break;
                case "sms_type":
                    typeIndex = 4;
                    break;
            }

            switch (typeIndex) {
                case 0:
                    if (isCurrentProgramBookmarkable()) {
                        addView(mBookmarkButton);
                    }
                    break;
                case 1:
                    addView(mEmailButton);
                    break;
                case 2:
                    addView(mFacebookButton);
                    break;
                case 3:
                    addView(mTwitterButton);
                    break;
                case 4:
                    addView(mMessageBtn);
                    break;
                default:
                    LogUtils.e(TAG, "Unknown share type: " + type);
            }
        }
    }

    /**
     * False whenever there is no current program.
     */
    private boolean isCurrentProgramBookmarkable() {
        return getCurrentProgram()
                .mapToBoolean(Program::isBookmarkable)
                .orElse(false);
    }

    /**
     * In live mode it loads the program for the audio service's station; an exception or an empty
     * result falls back to the now-playing live program. In on-demand mode a news feed segment
     * yields no program. This reads the audio service directly, not mStation or mSegment.
     */
    private Optional<Program> getCurrentProgram() {
        if (isLiveMode()) {
            return Exceptional
                    .of(() -> NowPlayingService.loadCurrentProgram(App.getAudioService().getStation()))
                    .getOptional()
                    .map(Program.class::cast)
                    .or(() -> Optional.ofNullable(App.ctx().nowPlaying().currentLiveProgram));
        } else {
            return Optional.ofNullable(App.getAudioService().getSegment())
                    .filterNot(Segment::isNewsFeed)
                    .map(Segment::getProgram);
        }
    }

    private void onFacebookButtonClick() {
        // The station is copied into a local so the schedule callback uses the station from the
        // time of the click even if mStation changes later; mStation must be non-null in live mode
        // because its id is read at once.
        final Station station = mStation;
        final Context context = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(station.getId());
            // ShareNowPlayingSchedule supplies a pair whose two values are passed on to the live
            // share call with the song.
            ShareNowPlayingSchedule.get(pair -> ShareUtils.shareWithFacebookLive(context, station, songInfo, pair.first, pair.second));
        } else {
            ShareUtils.shareWithFacebookOnDemand(context, station, mSegment);
        }
    }

    private void onTwitterButtonClick() {
        final Station station = mStation;
        final Context context = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(station.getId());
            // Same flow as Facebook, for Twitter.
            ShareNowPlayingSchedule.get(pair -> ShareUtils.shareWithTwitterLive(context, station, songInfo, pair.first, pair.second));
        } else {
            ShareUtils.shareWithTwitterOnDemand(context, station, mSegment);
        }
    }

    /**
     * A live program that can be bookmarked offers the choice of sharing now or later; otherwise
     * live mode shares immediately. On-demand email shares the segment alone.
     */
    private void onEmailButtonClick() {
        if (isLiveMode()) {
            if (isCurrentProgramBookmarkable()) {
                showPopup();
            } else {
                shareImmediately();
            }
        } else {
            ShareUtils.shareThroughEmail(getContext(), mSegment);
        }
    }

    private void onBookmarkButtonClick() {
        final Context context = getContext();

        // The metrics and Flurry event are sent before the station is resolved, so they are
        // recorded even when the click is then ignored.
        Metrics.getInstance().sendMetrics(context, Action.Type.UserAction, Action.User.SelectHeaderBookmark, 1);
        FlurryAgent.logEvent("StreamBookmark");

        // If no station is set, the primary station is used. That call can throw
        // ApplicationErrorException, which is reported and the click is ignored.
        final Station station;
        try {
            station = mStation != null ? mStation : getPrimaryStation();
        } catch (LangUtils.ApplicationErrorException e) {
            GoogleServices.reportCrash(e);
            return;
        }

        // Live bookmarks pass the player's time to live cast to an int; on-demand bookmarks pass
        // the segment instead.
        if (isLiveMode()) {
            ShareUtils.shareThroughBookmark(context,
                station.getId(),
                (int) App.getAudioService().getTimeToLive(),
                App.getStationsService()
            );
        } else {
            ShareUtils.shareThroughBookmark(context,
                    station.getId(),
                    mSegment,
                    App.getStationsService()
            );
        }
    }

    private void onMessageBtnClick() {
        final Station station = mStation;
        final Context context = getContext();
        if (isLiveMode()) {
            final SongInfo songInfo = PlaylistDatasource.getMostRecentSong(station.getId());
            // Same flow as Facebook, for SMS.
            ShareNowPlayingSchedule.get(pair -> ShareUtils.shareWithSmsLive(context, station, songInfo, pair.first, pair.second));
        } else {
            ShareUtils.shareWithSmsOnDemand(context, station, mSegment);
        }
    }

    private void showPopup() {
        // If there is no current program, no dialog is shown.
        getCurrentProgram().ifPresent(this::showPopup);
    }

    /**
     * The AtomicInteger is a mutable holder that the lambdas can capture. It starts at 0 to match
     * the item checked first, so pressing share without tapping an item shares immediately.
     */
    private void showPopup(Program currentProgram) {
        final Context context = getContext();

        final String currentProgramTitle = Strings.nullToEmpty(currentProgram.getTitle());

        // Hold result of Popup screen
        AtomicInteger result = new AtomicInteger(0);

        new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.share_program_select_sharing))

                .setSingleChoiceItems(new CharSequence[]{

                        context.getString(R.string.share_program_immediately, currentProgramTitle),
                        context.getString(R.string.share_program_as_soon_as_ready, currentProgramTitle)

                },

                //Initially the first item in the list should be checked.
                0,
                (dialog, which) -> result.set(which))

                .setNegativeButton(R.string.popup_cancel, null) // Do nothing
                .setPositiveButton(getContext().getString(R.string.share_program_share), (dialog, which) -> {

                    // Item 0 sends the email now; item 1 opens LiveShareActivity for mStation so
                    // the program can be shared once it is ready.
                    switch (result.get()) {
                        case 0:
                            shareWithEmail(currentProgram);
                            break;
                        case 1:
                            LiveShareActivity.start(context, mStation.getId());
                            break;
                        default:
                            Log.wtf(TAG, "Selected item does not exist");
                    }
                })
                .show();
    }

    private void shareImmediately() {
        getCurrentProgram().ifPresent(this::shareWithEmail);
    }

    private void shareWithEmail(Program currentProgram) {
        // Fills the live email template. A missing title or URL becomes an empty string. The
        // values are quoted so that a '$' or '\' in them is inserted literally.
        final Intent emailIntent = Intents.email(getContext().getString(R.string.shareEmailLive)
                .replaceAll("%%Program", Matcher.quoteReplacement(Strings.nullToEmpty(currentProgram.getTitle())))
                .replaceAll("%%StationURL", Matcher.quoteReplacement(Strings.nullToEmpty(mStation.getUrl())))
                .replaceAll("%%Stream", Matcher.quoteReplacement(getStreamUrl())));

        // The chooser lets the user pick which email app handles the intent.
        getContext().startActivity(Intent.createChooser(emailIntent, Res.str(R.string.email_send)));
    }

    /**
     * Takes the URL of the current stream, or else of the current station's default stream, and
     * returns an empty string when neither exists.
     */
    private static String getStreamUrl() {
        return com.annimon.stream.Optional.ofNullable(App.getAudioService().getStream())
                .or(() -> com.annimon.stream.Optional.ofNullable(App.getAudioService().getStation())
                        .map(Station::getDefaultStream))
                .map(Stream::getUrl)
                .orElse("");
    }

    /**
     * Callers catch LangUtils.ApplicationErrorException from this lookup, report it and abandon
     * their action.
     */
    private static Station getPrimaryStation() {
        return App.ctx().model().getPrimaryStation();
    }

    private static boolean isLiveMode() {
        return App.getAudioService().isLiveMode();
    }
}
