package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.pra.pbs.schedule.ScheduleActivity;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** TV schedule: a day of listings from the TVSS stand-in, the next and previous day, a listing's details. */
@RunWith(RobolectricTestRunner.class)
public class TvScheduleTest {

    @Rule
    public final Backend backend = new Backend();

    private static String day(AppDriver d) {
        List<String> t = d.texts();
        return t.get(t.indexOf("<") + 1);
    }

    @Test
    public void dayGridNextPreviousDayAndAListing() {
        AppDriver d = Nav.start(false);
        // what the PBS schedule strip's "full schedule" opens for WPBS
        ScheduleActivity.start(d.top(), "WPBS", "WPBSDT1", 1003);
        d.settle(20_000);
        assertEquals(ScheduleActivity.class, d.top().getClass());
        String grid = Nav.texts(d);
        assertTrue(grid, grid.contains("Now | Primetime | 12:00 AM | 12:30 AM"));
        assertTrue(grid, grid.contains("Little Builders | The tallest tower."));
        String today = day(d);
        d.step("tap >");
        assertNotEquals(today, day(d));
        d.step("tap <");
        assertEquals(today, day(d));

        d.find(d.top(), "Garden Hour").performClick();
        d.settle(20_000);
        assertEquals(TvProgramActivity.class, d.top().getClass());
        String listing = Nav.texts(d);
        assertTrue(listing, listing.contains("Planting bulbs for spring.\n\nPractical gardening through the seasons."));
    }
}
