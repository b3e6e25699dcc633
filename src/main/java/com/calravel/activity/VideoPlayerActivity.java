/*
 * Plays one video described by intent extras, which are written and read back through the nested
 * Launcher. onCreate rebuilds a Launcher from the incoming intent. It may hand a YouTube URL to an
 * outside viewer and finish. Otherwise it fills the details panel and sets up sharing, then starts
 * playback at once or waits for the play icon. The shared App player is attached to the view and
 * to playerCallback in onStart and detached in onStop. Launcher.startWithPassportCheck checks
 * passport access off the main thread, then starts the activity or shows one of two alert dialogs.
 */
package com.calravel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.fragments.LiveFragment;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.pbs.passport.PbsPassportUtils;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.cast.CastHelper;
import com.calravel.pra.player.view.VideoPlayerView;
import com.calravel.rbm.data.Segment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicReference;

import static android.content.Intent.ACTION_SCREEN_OFF;
import static android.content.Intent.ACTION_SCREEN_ON;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static android.util.Log.w;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.nullToEmpty;
import static com.calravel.commons.android.util.Ui.setDisplaying;
import static com.calravel.commons.android.util.Ui.setText;
import static com.calravel.commons.android.util.Ui.setTextOrGone;
import static com.calravel.commons.lang.LangUtils.isNotEmpty;
import static com.calravel.messaging.GoogleServices.isApiAvailable;
import static com.calravel.player.SbtMediaSource.ContentType.VIDEO;
import static com.calravel.player.util.Youtube.isYoutubeUrl;
import static com.calravel.utils.ShareUtils.createShareIntent;
import static com.calravel.utils.UrlUtils.shorten;

public class VideoPlayerActivity extends BaseActivity {

    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Player taken from App.getAudioService(); the screen-off receiver and the analytics calls
     * query that service again directly.
     */
    final Player player = App.getAudioService();
    private VideoPlayerView videoPlayerView;
    /**
     * Holds whichever screen-off or screen-on receiver is registered right now, or null. The two
     * receivers swap it, so onDestroy can unregister exactly the current one.
     */
    private BroadcastReceiver registeredScrReceiver;

    ///////////////////////////////////////////////////////////////////////////
    // Activity Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate has already finished the activity, nothing below runs: no view, no
        // receivers, no analytics.
        if (isFinishing()) return;

        Launcher launcher = Launcher.from(getIntent());
        // Returns true only after a YouTube URL was handed to an external viewer. The activity
        // then finishes before any layout is inflated, so registeredScrReceiver stays null.
        if (checkAndResolveYoutubePlayer(launcher.videoPath())) {
            finish();
            return;
        }
        // childSecurity() reads as true when the extra was never set.
        setChildSecurityCheckEnabled(launcher.childSecurity());
        // Lets the video show over the lock screen, dismisses the keyguard and hides the status
        // bar.
        getWindow().addFlags(FLAG_DISMISS_KEYGUARD | FLAG_SHOW_WHEN_LOCKED | FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);
        setDisplaying(findViewById(R.id.covePassportIcon), launcher.displayPassportIcon());

        videoPlayerView = requireView(R.id.videoPlayerView_video);
        View videoDetailsView = findViewById(R.id.videoDetails);
        setText(videoDetailsView, R.id.videoTitle, launcher.videoTitle());
        setText(videoDetailsView, R.id.videoDescription, launcher.description());
        // emptyToNull makes an empty collection or subtitle hide its view rather than show a blank
        // line.
        setTextOrGone(videoDetailsView, R.id.videoCollection, emptyToNull(launcher.videoCollection()));
        setTextOrGone(videoDetailsView, R.id.videoSubtitle, emptyToNull(launcher.videoSubtitle()));

        // A ready share intent wins. Otherwise a loader is built when any one of text, URL or
        // subject is set. With none of the four, no sharing is configured.
        if (launcher.shareIntent() != null) {
            videoPlayerView.setShareIntent(launcher.shareIntent());
        } else if (launcher.shareText() != null || launcher.shareUrl() != null || launcher.shareSubject() != null) {
            // Lets the subscribe hook hand the dialog it created to the terminate hook, which runs
            // later.
            AtomicReference<Dialog> progressDialog = new AtomicReference<>(null);
            // shorten(...).toSingle("") falls back to an empty URL when shortening yields nothing.
            // cache() makes the shortening and intent building run once for all later
            // subscriptions. doOnSubscribe and doOnTerminate sit after cache(), so the progress
            // dialog still shows and hides on every subscription, on the main thread.
            Single<Intent> shareIntentLoader = shorten(launcher.shareUrl())
                    .toSingle("")
                    .map(shortUrl -> createShareIntent(launcher.shareSubject(), launcher.shareText(), shortUrl))
                    .cache()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable ->
                            progressDialog.set(ProgressDialog.show(this, null, Res.str(R.string.progress_bar_title))))
                    .doOnTerminate(() -> progressDialog.get().dismiss())
                    ;
            videoPlayerView.setShareIntentLoader(shareIntentLoader);
        }
        // The cast button is offered only when CastHelper reports casting as enabled.
        videoPlayerView.setDisplayCast(CastHelper.isEnabled());
        videoPlayerView.setCoverImage(launcher.imageUrl());
        // Autoplay needs the resource flag on and no remote session. For example, with
        // startVideosAutomatically true but a remote session active, the cover panel stays up and
        // playback waits for the play icon.
        if (Res.bool(R.bool.startVideosAutomatically) && !player.isRemoteSessionEnabled()) {
            videoPlayerView.hideCoverPanel();
            play(launcher);
        } else {
            videoPlayerView.hideVideoPanel();
            videoPlayerView.setOnPlayIconClickListener(() -> play(launcher));
        }

        updateLayoutParams(getResources().getConfiguration());

        // One-shot listener: on the first "close-application-event" it unregisters itself, then
        // stops the player if it is playing.
        registerLocalReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                unregisterLocalReceiver(this);
                if (player.isPlaying()) {
                    player.stop();
                }
            }
        }, new IntentFilter("close-application-event"));

        // Pauses playback when the screen turns off, then waits for it to turn on again
        class ScrOnOffManager {

            /**
             * Starts the cycle in the waiting-for-screen-off state and records the receiver for
             * onDestroy.
             */
            void registerScrOff() {
                registerReceiver(scrOff, new IntentFilter(ACTION_SCREEN_OFF));
                registeredScrReceiver = scrOff;
            }

            final BroadcastReceiver scrOff = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    // A remote session keeps playing while the screen is off; only local playback
                    // pauses.
                    if (!App.getAudioService().isRemoteSessionEnabled()) {
                        player.pause();
                    }
                    // Unregisters itself before registering the screen-on receiver, so only one
                    // screen receiver is ever registered. The field update keeps onDestroy pointed
                    // at the live one.
                    unregisterReceiver(this);
                    registerReceiver(scrOn, new IntentFilter(ACTION_SCREEN_ON));
                    registeredScrReceiver = scrOn;
                }
            };

            final BroadcastReceiver scrOn = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    unregisterReceiver(this);
                    // Re-arms the screen-off receiver, so the pause can happen again on every
                    // later screen-off.
                    registerReceiver(scrOff, new IntentFilter(ACTION_SCREEN_OFF));
                    registeredScrReceiver = scrOff;
                }
            };
        }

        new ScrOnOffManager().registerScrOff();

        // The parent is matched by simple class name. A launch from LiveFragment logs a section
        // item and any other parent logs an on-demand item. Both carry the player's station id and
        // name, the parent name, the title and the type "video".
        if(LiveFragment.class.getSimpleName().equals(launcher.parentType())) {
            App.ctx().metrics().analytics().openSectionItem(new OpenSectionItemParams(String.valueOf(App.getAudioService().getStation().getId()),
                    App.getAudioService().getStation().getName(),
                    launcher.parentName(),
                    launcher.videoTitle(),
                    null,
                    "video"));
        } else {
            App.ctx().metrics().analytics().openOnDemandItem(new OpenOnDemandItemParams(String.valueOf(App.getAudioService().getStation().getId()),
                    App.getAudioService().getStation().getName(),
                    launcher.parentName(),
                    launcher.videoTitle(),
                    null,
                    "video"));
        }
    }

    /**
     * A non-empty videoPath is required even when a Segment is present. For example, a segment
     * with an empty path only shows the no-video toast. With a path, a segment is played on demand
     * in preference to the raw URI.
     */
    private void play(Launcher launcher) {
        if (isNotEmpty(launcher.videoPath())) {
            Segment segment = launcher.segment();
            if (segment != null) {
                player.playOnDemand(segment, null);
            } else {
                // Builds a VIDEO source from the path URI with the launcher's metadata. A null
                // subtitle becomes "". The chapters array is passed as ad group markers as it
                // stands.
                player.playVideo(new SbtMediaSource(Uri.parse(launcher.videoPath()), VIDEO, new SbtMediaInfo()
                                .description(launcher.description())
                                .imageUrl(launcher.imageUrl())
                                .subtitle(nullToEmpty(launcher.videoSubtitle()))
                                .title(launcher.videoTitle())
                ).setAdGroupMarkers(launcher.chapters()));
            }
        } else {
            App.toast(getString(R.string.video_player_activity_no_video_to_play));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the view and playerCallback receive player events only while the
        // activity is started.
        videoPlayerView.registerPlayer(player);
        player.addCallback(playerCallback);
    }

    @Override protected void onStop() {
        super.onStop();
        videoPlayerView.unregisterPlayer();
        player.removeCallback(playerCallback);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that returned early. Nulling afterwards keeps a second
        // call from unregistering the same receiver twice.
        if (registeredScrReceiver != null) {
            unregisterReceiver(registeredScrReceiver);
            registeredScrReceiver = null;
        }
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateLayoutParams(config);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Back stops only local playback, then hands the player back to its current station
        // through setLiveData. A remote session is left alone.
        if (player.isPlaying() && !player.isRemoteSessionEnabled()) {
            player.stop();
            player.setLiveData(player.getStation(), true);
        }
    }

    @Override public void onViolateChildSecurity() {
        super.onViolateChildSecurity();
        // After the base handling of a child-security violation, playback is paused, not stopped.
        player.pause();
    }

    @Override protected boolean isAllowedToRotate() {
        return true; // video details are hidden in landscape orientation.
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    private final Player.Callback playerCallback = new Player.Callback() {
        @Override public void onError(Object error) {
            // A Throwable is logged with its stack trace; any other error object is logged through
            // string concatenation. Every error then shows a toast, cancels the app notification
            // and closes the activity.
            if (error instanceof Throwable)
                w(TAG, "Error loading video.", (Throwable) error);
            else
                w(TAG, "Error loading video. Details=" + error);
            App.toast(getString(R.string.video_player_activity_unable_to_play_video));
            App.ctx().notification().cancel();
            finish();
        }
    };

    private void updateLayoutParams(Configuration config) {
        // Portrait shows the details, lets the holder wrap its content and sets the player's width
        // and height to 0. Landscape hides the details and makes both the holder and the player
        // fill their parent.
        boolean isPortrait = config.orientation == ORIENTATION_PORTRAIT;

        setDisplaying(findViewById(R.id.videoDetails), isPortrait);

        View videoViewHolder = findViewById(R.id.videoViewHolder);
        videoViewHolder.getLayoutParams().height = isPortrait ? WRAP_CONTENT : MATCH_PARENT;
        videoPlayerView.getLayoutParams().height = isPortrait ? 0 : MATCH_PARENT;
        videoPlayerView.getLayoutParams().width = isPortrait ? 0 : MATCH_PARENT;

        // The LayoutParams fields were changed in place, so a new layout pass is needed for them
        // to take effect.
        videoViewHolder.requestLayout();
    }

    private boolean checkAndResolveYoutubePlayer(String videoUrl) {
        // Non-YouTube URLs return false and stay in this activity. A YouTube URL also returns
        // false when a developer key is set and the Google API is available. It is opened
        // externally only when the key is empty or the API is missing.
        if (!isYoutubeUrl(videoUrl)) return false;
        if (!isNotEmpty(Res.str(R.string.youtubeDeveloperKey)) || !isApiAvailable()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoUrl));
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Typed view over intent extras: each setter writes a key and the matching getter reads the
     * same key back. This lets the caller fill the intent and the activity parse it with one
     * class.
     */
    public static class Launcher extends BaseIntentBuilder<Launcher> {

        public Launcher() { super(VideoPlayerActivity.class); }

        public void startWithPassportCheck(Context ctx, boolean isPassport) {
            // LOGIN_REQUIRED shows the login dialog and ACCESS_DENIED shows the failed-check
            // dialog. ACCESS_GRANTED sets the passport icon flag to isPassport just before
            // starting.
            Consumer<PbsPassportManager.AccessState> action = state -> {
                switch (state) {
                    case LOGIN_REQUIRED: showLoginAlertDialog(ctx); break;
                    case ACCESS_DENIED:  showMVaultAlertDialog(ctx); break;
                    case ACCESS_GRANTED: displayPassportIcon(isPassport); start(ctx); break;
                }
            };
            // A failure while resolving access shows a toast and does not start the activity.
            Consumer<Throwable> errorHandler = e ->
                    App.toast(ctx.getString(R.string.video_player_activity_cannot_verify_access));
            // The access lookup runs on the io scheduler and the result is handled on the main
            // thread, where the dialogs and start must run.
            Single.fromCallable(() -> App.ctx().pbsCove().resolvePassportAccess(isPassport))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(action, errorHandler);
        }

        public Launcher videoTitle(String videoTitle) {
            extras().putString(EXTRA_VIDEO_TITLE, videoTitle);
            return this;
        }

        public Launcher videoPath(String videoPath) {
            extras().putString(EXTRA_VIDEO_PATH, videoPath);
            return this;
        }

        public Launcher childSecurity(boolean isEnabled) {
            extras().putBoolean(EXTRA_CHILD_SECURITY, isEnabled);
            return this;
        }

        public Launcher description(CharSequence description) {
            extras().putCharSequence(EXTRA_DESCRIPTION, description);
            return this;
        }

        public Launcher displayPassportIcon(boolean display) {
            extras().putBoolean(EXTRA_DISPLAY_PASSPORT_ICON, display);
            return this;
        }

        public Launcher imageUrl(String imgUrl) {
            extras().putString(EXTRA_IMAGE_URL, imgUrl);
            return this;
        }

        public Launcher parentName(String parentName) {
            extras().putString(EXTRA_PARENT_NAME, parentName);
            return this;
        }

        public Launcher parentType(String parentType) {
            extras().putString(EXTRA_PARENT_TYPE, parentType);
            return this;
        }

        public Launcher videoCollection(String collection) {
            extras().putString(EXTRA_VIDEO_COLLECTION, collection);
            return this;
        }

        public Launcher videoSubtitle(String subtitle) {
            extras().putString(EXTRA_VIDEO_SUBTITLE, subtitle);
            return this;
        }

        public Launcher chapters(long[] chapters) {
            extras().putLongArray(EXTRA_CHAPTERS, chapters);
            return this;
        }

        public Launcher shareSubject(String shareSubject) {
            extras().putString(EXTRA_SHARE_SUBJECT, shareSubject);
            return this;
        }

        public Launcher shareText(String shareText) {
            extras().putString(EXTRA_SHARE_TEXT, shareText);
            return this;
        }

        public Launcher shareUrl(String shareUrl) {
            extras().putString(EXTRA_SHARE_URL, shareUrl);
            return this;
        }

        public Launcher shareIntent(Intent shareIntent) {
            // The Intent is stored as its URI string form; a null intent stores a null string.
            // shareIntent() parses it back.
            extras().putString(EXTRA_SHARE_INTENT, shareIntent == null ? null : shareIntent.toUri(0));
            return this;
        }

        public CharSequence description()              {   return extras().getCharSequence(EXTRA_DESCRIPTION);    }
        public boolean displayPassportIcon()           {   return extras().getBoolean(EXTRA_DISPLAY_PASSPORT_ICON);    }
        public String videoPath()                      {   return extras().getString(EXTRA_VIDEO_PATH);            }
        public String videoTitle()                     {   return extras().getString(EXTRA_VIDEO_TITLE);           }
        public String videoCollection()                {   return extras().getString(EXTRA_VIDEO_COLLECTION);      }
        public String videoSubtitle()                  {   return extras().getString(EXTRA_VIDEO_SUBTITLE);        }
        /**
         * Defaults to true, so an intent without this extra still gets the child security check.
         */
        public boolean childSecurity()                 {   return extras().getBoolean(EXTRA_CHILD_SECURITY, true);  }
        public String imageUrl()                       {   return extras().getString(EXTRA_IMAGE_URL);             }
        public String parentName()                     {   return extras().getString(EXTRA_PARENT_NAME);        }
        public String parentType()                     {   return extras().getString(EXTRA_PARENT_TYPE);        }
        /**
         * Returns null when no segment was stored.
         */
        public Segment segment()                       {   return (Segment) extras().getSerializable(EXTRA_SEGMENT);  }
        public Launcher segment(Segment segment)       {   extras().putSerializable(EXTRA_SEGMENT, segment);     return this;   }
        public long[] chapters()                       {   return extras().getLongArray(EXTRA_CHAPTERS);           }
        public Intent shareIntent() {
            String shareIntentUri = extras().getString(EXTRA_SHARE_INTENT);
            // An empty or missing string gives null. A string that Intent.parseUri rejects also
            // gives null, because Try turns the exception into orNull().
            return isNotEmpty(shareIntentUri) ? Try.of(() -> Intent.parseUri(shareIntentUri, 0)).orNull() : null;
        }
        public String shareSubject() {   return extras().getString(EXTRA_SHARE_SUBJECT);  }
        public String shareText()    {   return extras().getString(EXTRA_SHARE_TEXT);     }
        public String shareUrl()     {   return extras().getString(EXTRA_SHARE_URL);      }

        /**
         * Rebuilds a Launcher from an incoming intent by copying its extras, so the getters above
         * can read them.
         */
        public static Launcher from(Intent intent) {
            Launcher launcher = new Launcher();
            launcher.copyFrom(intent);
            return launcher;
        }

        /**
         * Every key is built through App.keys.extra, so setters and getters share one key string
         * for each field.
         */
        private static final String EXTRA_DESCRIPTION            = App.keys.extra("DESCRIPTION");
        private static final String EXTRA_VIDEO_PATH             = App.keys.extra("VIDEO_PATH");
        private static final String EXTRA_VIDEO_TITLE            = App.keys.extra("VIDEO_TITLE");
        private static final String EXTRA_VIDEO_COLLECTION       = App.keys.extra("VIDEO_COLLECTION");
        private static final String EXTRA_VIDEO_SUBTITLE         = App.keys.extra("VIDEO_SUBTITLE");
        private static final String EXTRA_DURATION               = App.keys.extra("DURATION");
        private static final String EXTRA_CHILD_SECURITY         = App.keys.extra("CHILD_SECURITY");
        private static final String EXTRA_CHAPTERS               = App.keys.extra("CHAPTERS");
        private static final String EXTRA_IMAGE_URL              = App.keys.extra("IMAGE_URL");
        private static final String EXTRA_PARENT_TYPE    = App.keys.extra("PARENT_TYPE");
        private static final String EXTRA_PARENT_NAME     = App.keys.extra("PARENT_NAME");
        private static final String EXTRA_SHARE_SUBJECT          = App.keys.extra("SHARE_SUBJECT");
        private static final String EXTRA_SHARE_TEXT             = App.keys.extra("SHARE_TEXT");
        private static final String EXTRA_SHARE_URL              = App.keys.extra("SHARE_URL");
        private static final String EXTRA_SHARE_INTENT           = App.keys.extra("SHARE_INTENT");
        private static final String EXTRA_DISPLAY_PASSPORT_ICON  = App.keys.extra("DISPLAY_PASSPORT_ICON");
        private static final String EXTRA_SEGMENT  = App.keys.extra("SEGMENT");
    }

    /**
     * Cancel just dismisses. The neutral button opens the passport learn-more page and the
     * positive button starts LoginActivity.
     */
    static void showLoginAlertDialog(Context ctx) {
        new AlertDialog.Builder(ctx)
                .setMessage(R.string.pbs_passport_required)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.pbs__passport_learn_more, (di, i) -> PbsPassportUtils.startLearnMore(ctx))
                .setPositiveButton(R.string.login, (di, i) -> LoginActivity.start(ctx))
                .show();
    }

    /**
     * Only an OK button, which just dismisses the dialog.
     */
    static void showMVaultAlertDialog(Context ctx) {
        new AlertDialog.Builder(ctx)
                .setMessage(R.string.pbs_mvault_check_failed)
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }
}
