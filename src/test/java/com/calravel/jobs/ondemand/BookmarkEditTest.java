/*
 * Seeds three bookmarks on the server and deletes two in one selection. A refresh then confirms
 * the server dropped them, since the list still shows one row. Next, a segment playing on demand
 * is bookmarked from the player's share panel, and the list shows two rows. The steps depend on
 * order: each count checks the result of the steps just before it.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calravel.R;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting several bookmarks at once (the server forgets them too), and bookmarking from the player's share panel. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkEditTest {

    @Rule
    public final Backend backend = new Backend();

    /**
     * Counts the adapter's items rather than the rows on screen.
     */
    private static int rows(AppDriver d) {
        return ((ListView) d.top().findViewById(R.id.bookmarks_list)).getAdapter().getCount();
    }

    @Test
    public void deleteSeveralRefreshAndBookmarkFromSharePanel() throws Exception {
        // Seeds segments 200201 to 200203 of program 2002. Each post must answer 201 Created.
        for (int age = 1; age <= 3; age++) {
            assertEquals(201, Nav.post("/bookmarks.xml", "<bookmark><rating>1</rating><program-id>2002</program-id><segment-id>"
                    + (200200 + age) + "</segment-id></bookmark>", "listener@example.com", "secret1"));
        }
        AppDriver d = Nav.startLoggedIn(true);
        Nav.menu(d, "Bookmarks");
        assertEquals(Nav.texts(d), 3, rows(d));
        ListView list = d.top().findViewById(R.id.bookmarks_list);
        // The long press on row 0 starts the selection and the click on row 1 adds to it. The
        // delete then leaves one of the three rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        d.settle(1000);
        d.step("tap menu_delete");
        assertEquals(Nav.texts(d), 1, rows(d));
        // Refresh reloads the list from the server, so one row after it means the deletes reached
        // the server.
        Nav.menuItem(d, R.id.menu_refresh);
        assertEquals("after refresh " + Nav.texts(d), 1, rows(d));

        // a segment playing on demand: the share panel's bookmark button adds it
        Nav.menu(d, "On Demand");
        Nav.openProgram(d, "Morning Report");
        // Picks the program's second row.
        d.step("choose 2");
        d.step("tap play_on_demand");
        d.step("tap expandButton");
        d.step("tap bookmarkButton");
        String t = Nav.texts(d);
        assertTrue(t, t.contains("A bookmark for Morning Report has been created."));
        // Dismisses the confirmation dialog with its negative button before backing out to the
        // menu.
        d.step("dialog negative");
        d.step("back");
        d.step("back");
        Nav.menu(d, "Bookmarks");
        // Two rows: the bookmark kept from the delete plus the one just created.
        assertEquals(Nav.texts(d), 2, rows(d));
    }
}
