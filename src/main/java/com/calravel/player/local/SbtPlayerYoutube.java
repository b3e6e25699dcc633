/*
 * Plays YouTube videos in an embedded YouTubePlayerSupportFragment hosted in a FrameLayout that is
 * added to the root view on attach. prepare starts a cached initialization of the fragment and,
 * once it completes, loads or cues the video id taken from a watch?v= link. The initialization
 * callback sets youTubePlayer, and detach clears it together with the cached initialization, so
 * the next prepare initializes again. Most controls do nothing while the player is null, but the
 * doInternal hooks call it directly. startYoutubeVideo is a separate static helper that opens a
 * video in an external activity.
 */
package com.calravel.player.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerBase;

import io.reactivex.Completable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SbtPlayerYoutube extends SbtPlayerBase {


    private static final String TAG = "YoutubeViewAdapter";
    /**
     * Null before the first prepare and after detach; getPlaybackState also reads it.
     */
    private Completable initialization;
    /**
     * Created on the first attach and reused by later ones; detach removes it from the root but
     * keeps it.
     */
    private FrameLayout view;
    private final YouTubePlayerSupportFragment youTubePlayerSupportFragment =
      YouTubePlayerSupportFragment.newInstance();
    /**
     * Read from CONFIG once in the constructor and passed to the fragment's initialize.
     */
    private final String devkey;
    /**
     * Non-null only after a successful initialization and until detach.
     */
    YouTubePlayer youTubePlayer;

    public SbtPlayerYoutube() {
        devkey = CONFIG.getYoutubeDevKey();
    }

    @Override
    public SbtPlayer.PlaybackState getPlaybackState() {
        // Idle before prepare starts initialization, loading while it is pending or after it
        // failed and left the player null, and ready once a player exists.
        return (youTubePlayer == null && initialization == null ?
          SbtPlayer.PlaybackState.STATE_IDLE :
          (youTubePlayer == null ?
            SbtPlayer.PlaybackState.STATE_LOADING :
            SbtPlayer.PlaybackState.STATE_READY));
    }

    @Override public long getBufferDuration() {
        return 0;
    }

    @Override public long getTimeToLive() {
        return 0;
    }


    @Override
    public void prepare(SbtMediaSource mediaSource) {
        // Only the first prepare after construction or detach creates the initialization; later
        // calls subscribe to the cached result and run as soon as it has completed.
        if (initialization == null) {
            initialization = initialize();
        }
        initialization.subscribe(() -> {
            String link = mediaSource.getOriginalUri().toString();
            // Example: a link ending in watch?v=abc123 gives abc123; anything after the id in the
            // link is kept as part of it, and a link without watch?v= is ignored.
            Matcher m = Pattern.compile("watch\\?v=(.+)").matcher(link);
            if (m.find()) {
                String videoId = m.group(1);
                // After a failed initialization the player is null and nothing is loaded;
                // loadVideo starts playback, while cueVideo only prepares the video.
                if (youTubePlayer != null) {
                    if (isPlayWhenReady()) {
                        youTubePlayer.loadVideo(videoId);
                    }else{
                        youTubePlayer.cueVideo(videoId);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // The YouTube player is only paused, not released, so it can be used again after stop.
        super.stop();
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    @Override
    public void next() {
        if (youTubePlayer != null) {
            youTubePlayer.next();
        }
    }

    @Override
    public void prev() {
        if (youTubePlayer != null) {
            youTubePlayer.previous();
        }
    }

    @Override
    public void seekTo(long time) {
        if (youTubePlayer != null) {
            // The YouTube API takes milliseconds as an int, so the long is narrowed.
            youTubePlayer.seekToMillis((int) time);
        }
    }

    @Override
    public long getPosition() {
        // -1 stands for no player, here and in getDuration.
        return (youTubePlayer != null ?
          youTubePlayer.getCurrentTimeMillis() :
          -1L);
    }

    @Override
    public long getDuration() {
        return (youTubePlayer != null ?
          youTubePlayer.getDurationMillis() :
          -1L);
    }

    @Override
    public int getLoadingPercentage() {
        return 0;
    }

    @Override
    protected void doInternalPlayerPrepare() {
        // These hooks call the player without a null check, so they expect initialization to have
        // succeeded.
        youTubePlayer.play();
    }

    @Override
    protected void doInternalPlayerPause() {
        youTubePlayer.pause();
    }

    @Override
    protected void doInternalPlayerResume() {
        youTubePlayer.play();
    }

    @Override protected void doInternalViewAttach(Context context, ViewGroup rootView) {
        // Later attaches reuse the frame that already holds the fragment. The first attach creates
        // the frame with a generated id and commits the fragment into it, which needs the context
        // to be a FragmentActivity.
        if (view != null) {
            rootView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            view = newFrameLayoutWithId(context);
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // unsafeTypeConversion passes the YouTube support fragment to the androidx
            // transaction.
            transaction.add(view.getId(), unsafeTypeConversion(youTubePlayerSupportFragment)).commit();
            rootView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override protected void doInternalViewDetach(ViewGroup rootView) {
        // Clearing both fields makes the next prepare initialize again and getPlaybackState report
        // idle until then.
        youTubePlayer = null;
        initialization = null;
        rootView.removeView(view);
    }

    /**
     * Cached: the fragment is initialized once and later subscriptions reuse the result.
     */
    private Completable initialize() {
        // Completes on success and on failure alike, so the prepare subscribers always run, and on
        // failure youTubePlayer stays null; doOnTerminate then reports that loading has finished.
        return Completable.create(emitter -> youTubePlayerSupportFragment.initialize(devkey, new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer player, boolean restored) {
                youTubePlayer = player;
                emitter.onComplete();
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult errorReason) {
                youTubePlayer = null;
                Log.w(TAG, "onInitializationFailure");
                emitter.onComplete();
            }
        })).doOnTerminate(() -> getListener().onLoadingChanged(false)).cache();
    }


    public static void startYoutubeVideo(
      Activity activity,
      String devKey,
      String videoId
    ) {
        // The watch URL is used by both web fallbacks.
        String url = "http://www.youtube.com/watch?v=" + videoId;
        Intent intent = null;
        // With a dev key a standalone player intent is built, starting at 0 with autoplay on and
        // lightbox mode off. Without a key the watch URL is opened directly and intent is set to
        // null, so the block below is skipped.
        if (devKey.length() > 0) {
            intent = YouTubeStandalonePlayer.createVideoIntent(activity, devKey, videoId, 0, true, false);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            intent = null;
        }
        if (intent != null) {
            // The standalone intent is started only if some activity can handle it; otherwise the
            // watch URL is opened instead.
            List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (LangUtils.isNotEmpty(resInfo)) {
                activity.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        }
    }

    private static FrameLayout newFrameLayoutWithId(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        // The generated id lets the fragment transaction add the fragment into this frame.
        frameLayout.setId(ViewCompat.generateViewId());
        return frameLayout;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unsafeTypeConversion(Object o) {return (T) o;}

}
