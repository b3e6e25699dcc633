package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calravel.App;
import com.calravel.R;
import com.calravel.component.PagedTabsView;
import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.pbs.schedule.ScheduleActivity;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * TV schedule: the WPBS page's schedule strip opens the full schedule, a day of listings from the
 * TVSS stand-in, the next and previous day, a listing's details.
 */
@RunWith(RobolectricTestRunner.class)
public class TvScheduleTest {

    @Rule
    public final Backend backend = new Backend();

    private static String day(AppDriver d) {
        List<String> t = d.texts();
        return t.get(t.indexOf("<") + 1);
    }

    /** Taps the WPBS tab, which opens its stream picker. */
    private static StationGroup openWpbsPicker(AppDriver d) {
        StationGroup group = App.ctx().model().getStationGroup();
        PagedTabsView tabs = d.top().findViewById(R.id.indicator);
        tabs.findViewWithTag(group.getFirstLevelStations().indexOf(group.getById(1003))).performClick();
        d.settle(5_000);
        return group;
    }

    /** From the start: the WPBS tab, the station itself in the stream picker, the strip's "Full Schedule". */
    static AppDriver fullSchedule() {
        AppDriver d = Nav.start(false);
        openWpbsPicker(d);
        d.step("choose 1");
        d.find(d.top(), "Full Schedule").performClick();
        d.settle(20_000);
        assertEquals(Nav.texts(d), ScheduleActivity.class, d.top().getClass());
        return d;
    }

    @Test
    public void dayGridNextPreviousDayAndAListing() {
        AppDriver d = fullSchedule();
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
        // a rotation recreates the page, which keeps its listing
        d.top().recreate();
        d.settle(2_000);
        android.app.Activity turned = null;
        for (android.app.Activity a : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (a instanceof TvProgramActivity) turned = a;
        }
        assertEquals("Garden Hour", String.valueOf(((android.widget.TextView) turned.findViewById(R.id.title)).getText()));
        // restored after its process ended, with nothing to show, it closes
        assertTrue(org.robolectric.Robolectric.buildActivity(TvProgramActivity.class, turned.getIntent())
                .create(new android.os.Bundle()).get().isFinishing());
        turned.finish();

        // a channel with no listings today: Now and Primetime leave its grid empty
        d.step("back");
        d.step("back");
        StationGroup group = openWpbsPicker(d);
        d.step("choose " + (group.getChildStationsFor(group.getById(1003)).indexOf(group.getById(1005)) + 1));
        d.step("tap Now");
        d.step("tap Primetime");
        assertTrue(Nav.texts(d), Nav.texts(d).contains("Now | Primetime | No schedule available"));
    }
}
