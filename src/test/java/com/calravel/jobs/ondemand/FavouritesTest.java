/*
 * Drives the favourites of the primary station: two programs added through FavoriteSelectActivity,
 * reordered by dragging on the edit screen, swiped away with undo, and swiped away for good.
 * stored() reads titles from the model's favourite manager, so the order assertions check saved
 * state rather than the views. Drags are built from MotionEvents sent straight to the list. At the
 * end, the Live screen's favourites grid must hold one favourite and the add tile.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.FavoriteSelectActivity;
import com.calravel.activity.MainActivity;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.model.FavoriteItem;
import com.calravel.start.AppDriver;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Favourites of the Live station: picked from its programs, reordered, swiped away with undo. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Rule
    public final Backend backend = new Backend();

    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        // Titles in the manager's order for the primary station; the caller compares them as a
        // sequence.
        for (FavoriteItem f : App.ctx().model().getFavoriteManger(App.ctx().model().getPrimaryStation()).getFavorites()) out.add(f.title);
        return out;
    }

    private static void add(AppDriver d, String program) {
        d.find(d.top(), "Add favorite").performClick();
        d.settle(20_000);
        assertEquals(Nav.texts(d), FavoriteSelectActivity.class, d.top().getClass());
        Nav.openProgram(d, program);
        // The opened program's title must appear on screen before going back.
        assertTrue(Nav.texts(d), Nav.texts(d).contains(program));
        d.step("back");
        assertEquals(Nav.texts(d), MainActivity.class, d.top().getClass());
    }

    /**
     * First DynamicListView in depth-first order, or null if the tree has none.
     */
    private static DynamicListView list(View v) {
        if (v instanceof DynamicListView) return (DynamicListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DynamicListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta keys. Coordinates are
        // relative to the view receiving the event.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool and must not be touched after dispatch.
        e.recycle();
    }

    @Test
    public void pickReorderAndSwipeAwayWithUndo() {
        AppDriver d = Nav.start(true);
        add(d, "The World Tonight");
        add(d, "Morning Report");
        // The program added second comes first.
        assertEquals(Arrays.asList("Morning Report", "The World Tonight"), stored());

        d.step("tap Edit");
        assertEquals(Nav.texts(d), FavoriteSelectActivity.class, d.top().getClass());
        DynamicListView list = list(d.top().getWindow().getDecorView());
        // drag the first row by its grip below the second
        View row = list.getChildAt(0);
        View grip = row.findViewById(R.id.grip);
        // The horizontal centre of the grip, so the press lands on the drag handle rather than
        // elsewhere in the row.
        float x = grip.getLeft() + grip.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f);
        // Ten steps of 0.15 row height take the finger from 0.5h to 2.0h, the bottom of the second
        // row. The settle after each step lets the list follow.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, row.getHeight() / 2f + i * row.getHeight() * 0.15f);
            d.settle(100);
        }
        // The release point matches the last move at 2.0h.
        touch(list, MotionEvent.ACTION_UP, x, row.getHeight() * 2f);
        d.settle(2000);
        assertEquals(Arrays.asList("The World Tonight", "Morning Report"), stored());

        // swiped away, then undone
        list.fling(0);
        d.settle(2000);
        d.find(d.top(), "Undo").performClick();
        // The condition never holds, so this only lets 4 s pass after the undo and ignores the
        // result.
        Nav.until(d, 4000, () -> false);
        assertEquals(Arrays.asList("The World Tonight", "Morning Report"), stored());
        // swiped away for good once the undo time is over
        list.fling(0);
        // Polls for up to 8 s until only Morning Report is stored. The assertion fails if time
        // runs out.
        assertTrue(stored().toString(), Nav.until(d, 8000, () -> stored().equals(Collections.singletonList("Morning Report"))));

        d.step("back");
        Nav.menu(d, "Live");
        assertEquals("one favourite and the add tile", 2, gridCount(d.top().getWindow().getDecorView()));
    }

    /** The item count of the first favourites grid shown (-1: none). */
    private static int gridCount(View v) {
        // Matches only a shown RecyclerView with the grid id, so hidden grids elsewhere in the
        // tree are passed over.
        if (v instanceof androidx.recyclerview.widget.RecyclerView && v.getId() == R.id.grid && v.isShown()) {
            return ((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                int c = gridCount(((ViewGroup) v).getChildAt(i));
                // -1 means not found in that subtree. A count of 0 is a real result, hence the
                // check >= 0.
                if (c >= 0) return c;
            }
        }
        return -1;
    }
}
