/*
 * Checks the effect of the Favorites settings screen on station 1002's Live screen. The live
 * helper opens LiveFragment for a station id from the side menu and waits. It then finds the shown
 * StationLayoutAdapter by a depth-first search of the window. It maps each row's packed view type
 * to a ViewType and leaves out TITLE rows. The test reads these rows three times: with the
 * defaults, after one on_off tap, and after a second tap plus spinner position 0.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.adapters.stationlayout.ViewType;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The favourites settings screen switches a station's favourites row and sets its position on the Live screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSettingsTest {

    @Rule
    public final Backend backend = new Backend();

    /** The rows of a station's Live screen (headers left out), as the side menu opens it from another screen. */
    private static List<ViewType> live(AppDriver d, int stationId) {
        // LiveFragment receives the station to show under the "stationId" key.
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("stationId", stationId);
        ((MainActivity) d.top()).switchMenuFragment(com.calravel.pma.app.navigation.NavigationRequest.fromFragmentClassName(
                com.calravel.fragments.LiveFragment.class.getName(), args));
        d.settle(5000);
        RecyclerView.Adapter<?> adapter = layouts(d.top().getWindow().getDecorView());
        List<ViewType> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Item view types are packed. unpack yields an index into ViewType.values(), and a
            // value out of range throws.
            ViewType type = ViewType.values()[ListItem.unpack(adapter.getItemViewType(i))];
            // Titles are dropped so that the asserted positions count content rows only.
            if (type != ViewType.TITLE) rows.add(type);
        }
        return rows;
    }

    /**
     * Returns the first shown RecyclerView with a StationLayoutAdapter in depth-first order, or
     * null. A null result makes live fail with a NullPointerException. isShown skips recyclers
     * still in the tree but hidden.
     */
    private static RecyclerView.Adapter<?> layouts(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof StationLayoutAdapter && v.isShown()) {
            return ((RecyclerView) v).getAdapter();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView.Adapter<?> a = layouts(((ViewGroup) v).getChildAt(i));
                if (a != null) return a;
            }
        }
        return null;
    }

    @Test
    public void settingsSwitchAndMoveTheRow() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "Favorites");
        // KMUS: Now Playing, the favourites row (position 1), Today on KMUS, ..., My Shows (a favourites row of its own)
        List<ViewType> live = live(d, 1002);
        // Position 1 is the row just after Now Playing.
        assertEquals(live.toString(), ViewType.FAVORITE, live.get(1));

        Nav.menu(d, "Favorites");
        d.step("tap on_off");
        d.settle(2000);
        live = live(d, 1002);
        // Equal first and last indexes mean FAVORITE occurs at most once: both are -1 if none is
        // left. So the switched-off row is gone, and at most the My Shows row remains.
        assertEquals(live.toString(), live.indexOf(ViewType.FAVORITE), live.lastIndexOf(ViewType.FAVORITE));

        Nav.menu(d, "Favorites");
        // The second tap switches the row back on before its position is set.
        d.step("tap on_off");
        ((Spinner) d.top().findViewById(R.id.spinner)).setSelection(0);
        d.settle(2000);
        live = live(d, 1002);
        // Spinner position 0 moves the favourites row to the top of the Live screen.
        assertEquals(live.toString(), ViewType.FAVORITE, live.get(0));
    }

}
