/*
 * Opens Edit Stations, has the fragment handle a drop from position 0 to 1, and checks that the
 * station ids stored in the settings show the first two swapped. It then taps the add-stations
 * menu item and expects AddStationActivity on top.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.MainActivity;
import com.calravel.fragments.EditStationsFragment;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Edit Stations: a drop reorders the stored station list; "add" opens the station directory. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void dropReordersAndAddOpensDirectory() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "Edit Stations");
        MainActivity main = (MainActivity) d.top();
        // The copy keeps the order from before the drop, so the asserts below compare the old
        // order with the new one.
        List<Integer> before = new ArrayList<>(App.getSettings().getAllStationIds());
        System.out.println("STATIONS " + before + " " + Nav.texts(d));
        EditStationsFragment f = (EditStationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The asserts expect the first two ids to trade places. For example, ids [5, 7, 9] before
        // must start 7, 5 after.
        f.onDrop(0, 1);
        List<Integer> after = App.getSettings().getAllStationIds();
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(1), after.get(0));
        Nav.menuItem(d, R.id.menu_add_stations);
        assertEquals(Nav.texts(d), AddStationActivity.class, d.top().getClass());
    }
}
