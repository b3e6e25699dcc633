package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calravel.App;

import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Live radio from the player bar: preroll, pause, rewind, back to live, another station. */
@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest extends PlaybackJobs {

    @Test
    public void playerBarPlaysPausesRewindsGoesLiveAndSwitchesStation() {
        Activity main = start();
        playFromPlayerBar();
        assertTrue("live stream plays after the preroll", waitFor(15_000, () -> player().isPlaying()));
        assertTrue(player().isLiveMode());
        assertEquals(1001, player().getStation().getId());
        // no Cast device: no Cast button, playback stays on this device
        assertFalse(driver.find(main, "media_route_button").isShown());
        assertFalse(player().isRemoteSessionEnabled());

        driver.step("tap play_pause_main");
        assertTrue("pauses", waitFor(5000, () -> player().isPaused()));
        waitFor(3000, () -> false);                      // the stream goes on into the live buffer
        driver.step("tap play_pause_main");
        assertTrue("resumes", waitFor(10_000, () -> player().isPlaying()));
        assertTrue("behind live after a pause: " + player().getTimeToLive(), player().getTimeToLive() >= 2000);

        driver.find(main, "prev").performClick();        // back 10 s inside the live buffer
        assertTrue(waitFor(10_000, () -> player().isPlaying() && player().getTimeToLive() >= 5000));
        driver.find(main, "next").performClick();        // +30 s reaches the live edge
        assertTrue("back to live", waitFor(10_000, () -> player().isPlaying() && player().getTimeToLive() < 2000));

        player().playLive(station(1002), true);
        assertTrue(waitFor(15_000, () -> player().isPlaying() && player().getStation().getId() == 1002));
        assertFalse(player().isOnDemandMode());
    }

    /** WPBS's Triton stream: provisioned by the stand-in, played with the listener id, its sideband kept open. */
    @Test
    public void tritonStreamIsProvisionedPlayedWithTheListenerIdAndOpensItsSideband() {
        start();
        pickStation(1003);
        playFromPlayerBar();
        assertTrue(waitFor(15_000, () -> player().isPlaying()));
        String played = player().getUnderlyingLocalPlayer().getMediaSource().getResolvedUri().get().toString();
        assertTrue(played, played.matches("http://localhost:8089/audio/public-live\\.mp3\\?dist=app&sbmid=[-0-9a-f]+&banners=320x50%2C728x90&uuid=app:"
                + App.ctx().getGuid()));
        Object sessions = App.ctx().model().getTriton().get().sessionManager().get();
        waitFor(3000, () -> false);
        assertFalse("sideband open", ((Disposable) ReflectionHelpers.getField(sessions, "subscribe")).isDisposed());
    }
}
