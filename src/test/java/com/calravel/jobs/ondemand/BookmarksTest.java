/*
 * Seeds the backend with 30 bookmarks before each test, then drives the app as a logged-in user to
 * the Bookmarks screen. The first load shows 25 bookmarks plus one extra row. Clicking that row
 * loads the remaining 5. Choosing the first row must then open a Weekend Debate segment.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.start.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks of the logged-in sample user: pages of 25 with "more", and a bookmark opens its segment. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Rule
    public final Backend backend = new Backend();

    @Before
    public void up() throws Exception {
        // 30 bookmarks on the server: the 14 days of Morning Report and of The World Tonight, 2 debates
        for (int i = 0; i < 30; i++) {
            // Program by index: i 0..13 gives 2001, i 14..27 gives 2002, and i 28 and 29 give
            // 2003.
            int program = i < 14 ? 2001 : i < 28 ? 2002 : 2003;
            // Age restarts at 0 for each program. For 2003 it steps by 7, so i=29 gives age 7 and
            // segment id 2003*100+7 = 200307.
            int age = i < 14 ? i : i < 28 ? i - 14 : (i - 28) * 7;
            // Each post must answer 201. A refused post stops the setup before the test runs.
            assertEquals(201, Nav.post("/bookmarks.xml", "<bookmark><rating>1</rating><program-id>" + program
                    + "</program-id><segment-id>" + (program * 100 + age) + "</segment-id></bookmark>", "listener@example.com", "secret1"));
        }
    }

    @Test
    public void bookmarksPageWithMoreAndOpenTheirSegment() {
        AppDriver d = Nav.startLoggedIn(true);
        Nav.menu(d, "Bookmarks");
        Activity a = d.top();
        ListView list = a.findViewById(R.id.bookmarks_list);
        // 26 rows: the first page of 25 bookmarks plus the row that asks for more.
        assertEquals(Nav.texts(d), 26, list.getAdapter().getCount());
        // Position 25 is that extra row, just past the 25 bookmarks.
        list.getAdapter().getView(25, null, list).performClick();
        d.settle(20_000);
        // All 30 bookmarks are now listed. The extra row is gone, so the count is 30 rather than
        // 31.
        assertEquals(Nav.texts(d), 30, list.getAdapter().getCount());
        d.step("choose 1");
        assertEquals(Nav.texts(d), SegmentDetailsActivity.class, d.top().getClass());
        String t = Nav.texts(d);
        assertTrue(t, t.contains("Weekend Debate"));
    }
}
