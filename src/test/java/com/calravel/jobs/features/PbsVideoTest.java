/*
 * Follows a show from the full TV schedule, reached through TvScheduleTest.fullSchedule. The path
 * runs from the show's listing to the show screen, with its description, seasons and galleries,
 * and then to the video player. Each tap is followed by a settle or a wait so the next screen has
 * loaded before it is checked. After the test, the shared audio service is stopped so playback
 * does not carry into later tests.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.start.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PBS video: a TV listing's show opens the media-manager catalogue's show screen with its
 * description, seasons and galleries of episodes, extras and specials, and an episode plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PbsVideoTest {

    @Rule
    public final Backend backend = new Backend();

    @After
    public void stopPlayer() {
        // The audio service is reached through App rather than through an activity, so it is
        // stopped here explicitly.
        App.getAudioService().stop();
    }

    @Test
    public void listingsShowOpensWithItsGalleriesAndAnEpisodePlays() {
        AppDriver d = TvScheduleTest.fullSchedule();
        d.find(d.top(), "Nature Walks").performClick();
        d.settle(20_000);
        assertEquals(TvProgramActivity.class, d.top().getClass());
        d.step("tap schedule");   // the listing's show
        assertEquals(ShowActivity.class, d.top().getClass());
        // Specials is the last gallery checked, so this waits for it. The result isn't asserted;
        // if loading stalls, the text assertions below fail instead.
        Nav.until(d, 20_000, () -> d.texts().contains("Specials"));
        String show = Nav.texts(d);
        assertTrue(show, show.contains("Nature Walks | A walk through the wild places near us, season by season"));
        assertTrue(show, show.contains("| Episodes | Wetlands at Dusk | S2 Ep3 |") && show.contains("| Clips & Previews | The Kingfisher's Dive |")
                && show.contains("| Specials | Nature Walks: Winter Special |"));
        Spinner seasons = d.top().findViewById(R.id.pbs_mm_show_seasons);
        assertTrue(seasons.isShown());
        // Position 1 is the spinner's second entry, the second season.
        assertEquals("Season 2: Water", String.valueOf(seasons.getItemAtPosition(1)));

        d.find(d.top(), "Trail 30").performClick();
        d.settle(5_000);
        assertEquals(Nav.texts(d), VideoPlayerActivity.class, d.top().getClass());
        // Waits up to 15 seconds for the audio service to report playback.
        assertTrue(Nav.texts(d), Nav.until(d, 15_000, () -> App.getAudioService().isPlaying()));
        assertTrue(Nav.texts(d), d.texts().contains("Trail 30"));
    }
}
