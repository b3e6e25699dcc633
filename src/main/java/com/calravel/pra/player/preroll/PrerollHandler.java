/*
 * Routes an underwriting's preroll to the right presentation and tracks whether a preroll
 * currently claims the audio channel. Video or full visual prerolls launch PrerollActivity and
 * register a lifecycle callback. When that activity is destroyed, the callback clears the flag and
 * resumes live audio. Audio-only prerolls play through this handler's own MediaPlayer, and live
 * audio resumes when they finish or fail. showPreroll calls release first, so a new preroll
 * replaces any audio preroll still playing.
 */
package com.calravel.pra.player.preroll;

import android.app.Activity;
import android.media.MediaPlayer;

import com.calravel.App;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.pra.metrics.google.UnderwritingOpParams;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;
import com.calravel.utils.LogUtils;
import com.calravel.utils.SavedValues;

import java.io.IOException;

public class PrerollHandler {
    private static final String TAG = PrerollHandler.class.getSimpleName();

    /**
     * Player for audio-only prerolls; release sets it back to null.
     */
    MediaPlayer mMediaPlayer;

    public void showPreroll(Station stationData, Underwriting underwriting) {
        LogUtils.d(TAG, "showPreroll " + underwriting);
        SavedValues.setLargeVisualPlayTime(stationData, System.currentTimeMillis());
        release();
        final boolean hasVideo = underwriting.hasVideoPreroll();
        final boolean hasVisual = underwriting.hasFullVisualAd();
        final boolean hasAudio = underwriting.hasAudioPreroll();
        // Video or audio prerolls claim the audio channel; a visual-only preroll leaves the flag
        // unset.
        if (hasVideo || hasAudio) {
            markUseAudioChannel();
        }
        if (hasVideo || hasVisual) {
            PrerollActivity.starter(underwriting).start(App.ctx());
            // A new callback is registered for each launch, and it unregisters itself on the first
            // PrerollActivity destruction.
            App.ctx().registerActivityLifecycleCallbacks(new Callback());
        } else if (hasAudio) {
            handleAudio(underwriting, stationData);
        }
    }

    private void handleAudio(final Underwriting underwriting, final Station station) {
        LogUtils.d(TAG, "handleAudio " + underwriting.getPrerollUrl());
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(underwriting.getPrerollUrl());
            mMediaPlayer.prepareAsync();
            // Playback and the impression event only happen once preparation has finished.
            mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                mMediaPlayer.start();
                sendImpressionEvent(underwriting, station);
            });
            mMediaPlayer.setOnCompletionListener(mp -> {
                // When the preroll finishes, the player is released, the flag is cleared and live
                // playback resumes.
                release();
                App.getAudioService().playLive();
            });
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException comes after the constructor, so the player exists and is released
            // here before live audio resumes.
            mMediaPlayer.release();
            mMediaPlayer = null;
            unmarkUseAudioChannel();
            App.getAudioService().playLive();
        }
    }

    public void release() {
        unmarkUseAudioChannel();
        LogUtils.d(TAG, "release");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isAudioPlaying() {
        // Reports the channel flag rather than actual playback. It is true from showPreroll until
        // release, a setup failure or the callback clears it, and this includes video prerolls.
        return mUsesAudio;
    }

    private boolean mUsesAudio;

    void markUseAudioChannel() {
        mUsesAudio = true;
    }

    void unmarkUseAudioChannel() {
        mUsesAudio = false;
    }

    public static void sendImpressionEvent(Underwriting ad, Station station) {
        App.ctx().metrics().analytics().underwritingImpression(createAudioUnOpParams(ad, station));
    }

    private static UnderwritingOpParams createAudioUnOpParams(Underwriting underwriting, Station station) {
        // Builds the audio impression parameters from the station's id and name and the
        // underwriting's id and campaign.
        return new UnderwritingOpParams(String.valueOf(station.getId()), station.getName(), String.valueOf(underwriting.getUnderwritingId()), underwriting.getCampaignName(), "Audio_Pre", null, "Live", "Audio_Panel", null);
    }

    class Callback implements DefaultActivityLifecycleCallbacks {
        @Override public void onActivityDestroyed(Activity activity) {
            // Only PrerollActivity's destruction matters here; other activities' lifecycle events
            // are ignored.
            if (activity instanceof PrerollActivity) {
                App.ctx().unregisterActivityLifecycleCallbacks(this);
                unmarkUseAudioChannel();
                App.getAudioService().playLive();
            }
        }
    }
}
