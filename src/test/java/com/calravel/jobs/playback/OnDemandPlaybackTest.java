package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.WebActivity;
import com.calravel.fragments.WebFragment;
import com.calravel.jobs.Nav;
import com.calravel.rbm.data.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * On Demand: a program's segment plays from its details screen, seeks, and the show plays on; a
 * Live tile's web page offers its audio.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandPlaybackTest extends PlaybackJobs {

    /** Opens the program, taps its first row and then "Listen" until it plays; the program's rows. */
    private AdapterView<?> listen(String program) {
        Nav.openProgram(driver, program);
        AdapterView<?> rows = driver.top().findViewById(R.id.list);
        driver.step("choose 1");
        driver.step("tap play_on_demand");
        assertTrue(Nav.texts(driver), Nav.until(driver, 15_000, () -> player().isPlaying() && player().isOnDemandMode()));
        return rows;
    }

    @Test
    public void segmentPlaysSeeksAndTheShowMovesOnToTheNextSegment() {
        driver = Nav.start(false);
        Nav.menu(driver, "On Demand");
        AdapterView<?> rows = listen("Morning Report");          // "Play entire show": the day's first (48 s) episode
        assertEquals(((Segment) rows.getAdapter().getItem(1)).getTitle(), player().getSegment().getTitle());
        Activity details = driver.top();
        // Robolectric keeps every window hidden from its views; the system shows this one, so the player bar follows the player
        details.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);

        SeekBar bar = details.findViewById(R.id.progress);      // the user drags the bar to 0:25
        assertTrue(Nav.until(driver, 5000, () -> bar.getSecondaryProgress() >= 25));
        bar.setProgress(25);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener")).onStopTrackingTouch(bar);
        assertTrue("at 25 s: " + player().getPosition(), Math.abs(player().getPosition() - 25_000) < 500);
        View back = details.findViewById(R.id.prev);
        View forward = details.findViewById(R.id.next);
        assertTrue("-10 s offered", Nav.until(driver, 5000, back::isEnabled));
        long at = player().getPosition();
        back.performClick();
        assertTrue("10 s back: " + player().getPosition(), Math.abs(player().getPosition() - (at - 10_000)) < 500);
        assertTrue("+30 s offered", Nav.until(driver, 5000, forward::isEnabled));
        forward.performClick();                                 // +30 s, near the end: the day's page has no more
        assertTrue("stopped at the end of the show", Nav.until(driver, 15_000, () -> !player().isStarted()));

        driver.step("back");
        driver.step("back");
        rows = listen("The World Tonight");
        Segment first = player().getSegment();
        assertEquals(((Segment) rows.getAdapter().getItem(0)).getTitle(), first.getTitle());
        assertTrue("the next segment plays", Nav.until(driver, 30_000, () -> player().isPlaying() && player().getSegment() != first));
        assertEquals(((Segment) rows.getAdapter().getItem(1)).getTitle(), player().getSegment().getTitle());
    }

    @Test
    public void webPageOfATileOffersItsAudioAndOtherPagesNone() {
        Activity main = start();
        androidx.recyclerview.widget.RecyclerView tiles = main.findViewById(R.id.newsGridView);   // Top Stories
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        for (int i = 0; found.isEmpty() && i < tiles.getAdapter().getItemCount(); i++) {
            tiles.scrollToPosition(i);
            driver.settle(500);
            tiles.findViewsWithText(found, "WNWS Top Stories story 3", View.FIND_VIEWS_WITH_TEXT);
        }
        View tile = found.get(0);                                  // an in-app link with audio
        while (tile.getParent() != tiles) tile = (View) tile.getParent();
        tile.performClick();
        driver.settle(20_000);
        assertEquals(Nav.texts(driver), WebActivity.class, driver.top().getClass());
        assertTrue(driver.top().findViewById(R.id.play_on_demand).isShown());
        driver.step("tap play_on_demand");
        assertTrue(Nav.texts(driver), Nav.until(driver, 15_000, () -> player().isPlaying() && player().isOnDemandMode()));
        assertEquals("http://localhost:8089/audio/story-wnws-news-3.mp3", player().getSegment().getAudioUrl());

        driver.step("back");
        Nav.menu(driver, "Station Website");                     // a web page without a player
        Fragment page = ((MainActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(WebFragment.class, page.getClass());
        assertNull(page.getView().findViewById(R.id.play_on_demand));
    }
}
