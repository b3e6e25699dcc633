/*
 * Drives the video player screen through the shared player that PlaybackJobs exposes. The helper
 * starts the screen from a launcher, waits for playback and checks that the source is video and
 * that a PlayerView fills the screen's video container. One test plays a plain URL, leaves, and
 * then plays a segment. The other test reaches a news story through the News menu and plays the
 * progressive file its video resolves to.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.jobs.Nav;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.local.SbtPlayerLocal;
import com.calravel.rbm.data.Segment;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video screen plays a video URL, and an on-demand video segment, through the shared player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends PlaybackJobs {

    /** Starts the video screen from the current one and waits until it plays its video in its own view. */
    private Activity watch(VideoPlayerActivity.Launcher launcher) {
        launcher.start(driver.top());
        driver.settle(3000);
        Activity video = driver.top();
        assertEquals(VideoPlayerActivity.class, video.getClass());
        // Polls up to 15 s for the player to report playing; on failure the message lists the
        // texts on screen.
        assertTrue(Nav.texts(driver), Nav.until(driver, 15_000, () -> player().isPlaying()));
        // Both launches below point at paths under /audio/, yet the source must still be typed
        // VIDEO.
        assertEquals(SbtMediaSource.ContentType.VIDEO, player().getUnderlyingLocalPlayer().getMediaSource().getContentType());
        // The screen's video container must hold the player's view as its first child.
        assertTrue(((ViewGroup) video.findViewById(R.id.videoView)).getChildAt(0) instanceof PlayerView);
        return video;
    }

    @Test
    public void videoUrlAndVideoSegmentPlay() {
        // Each test builds its own driver into the inherited field.
        driver = Nav.start(false);
        watch(new VideoPlayerActivity.Launcher().videoPath("http://localhost:8089/audio/clip.m3u8").videoTitle("Clip"));
        assertTrue(Nav.texts(driver), Nav.texts(driver).contains("Clip"));
        driver.step("back");                                    // leaving stops the video
        // After back, the player must stop within 5 s, before the second launch reuses it.
        assertTrue(Nav.until(driver, 5000, () -> !player().isStarted()));

        Segment segment = new Segment();
        segment.setTitle("Studio session");
        segment.setVideoUrl("http://localhost:8089/audio/studio-session.mp3");
        watch(SegmentDetailsActivity.segmentVideoLauncher(segment));
        // The shared player must hold a segment equal to the one that was launched.
        assertEquals(segment, player().getSegment());
        assertTrue(Nav.texts(driver), Nav.texts(driver).contains("Studio session"));
    }

    /** A news item with a Vimeo video: its thumbnail from Vimeo's metadata, its config's progressive file in the video screen. */
    @Test
    public void vimeoNewsItemHasItsThumbnailAndPlaysItsProgressiveFile() {
        driver = Nav.start(false);
        Nav.menu(driver, "News");
        Nav.clickRow(driver.top(), R.id.news_list, "Local Headlines");
        // Waits up to 20 s so the news list for the chosen river has loaded before a story row is
        // looked for.
        driver.settle(20_000);
        Nav.clickRow(driver.top(), R.id.news_list, "Plowing Route 9 overnight");
        driver.settle(3000);
        Segment segment = ((SegmentDetailsActivity) driver.top()).getSegment();
        // The story's image URL is the thumbnail taken from the video's metadata, served by the
        // local stub.
        assertEquals("http://localhost:8089/screens/images/news-video.png", segment.getImageUrl());
        driver.step("tap segment_details_watch");
        assertEquals(VideoPlayerActivity.class, driver.top().getClass());
        assertTrue(Nav.texts(driver), Nav.until(driver, 15_000, () -> player().isPlaying()));
        // The cast reaches the local player's own source, whose resolved URI is the file actually
        // played rather than the one requested.
        SbtMediaSource played = ((SbtPlayerLocal) player().getUnderlyingLocalPlayer()).getPlayer().getMediaSource();
        assertEquals("http://localhost:8089/audio/vimeo-76979871-360.mp3", played.getResolvedUri().get().toString());
    }
}
