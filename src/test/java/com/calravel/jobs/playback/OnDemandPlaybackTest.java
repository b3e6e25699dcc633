package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.calravel.R;
import com.calravel.jobs.Nav;
import com.calravel.rbm.data.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** On Demand: a program's segment plays from its details screen, seeks, and the show plays on. */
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
}
