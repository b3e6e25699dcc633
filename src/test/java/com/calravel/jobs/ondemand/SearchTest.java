/*
 * Opens Search and submits queries through the action bar SearchView, waiting after each for
 * server results. A nonsense query must show no Morning Report rows. "Morning" must show them.
 * Choosing the first hit must open the segment details screen.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.widget.SearchView;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Segment search on the server: hits open their segment; no hits leave the empty state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final Backend backend = new Backend();

    private static void submit(AppDriver d, String query) {
        Activity a = d.top();
        // This screen's search item is menu_search, a different id from the one On Demand uses.
        SearchView search = (SearchView) Shadows.shadowOf(a).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // true submits the query, which is what starts the search here; a bare text change is not
        // enough.
        search.setQuery(query, true);
        d.settle(20_000);
    }

    @Test
    public void searchFindsSegmentsAndOpensOne() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "Search");
        // A query expected to match nothing.
        submit(d, "zzzqqq");
        String none = Nav.texts(d);
        // The empty state's text is only printed. The assertion checks just the absence of hits.
        System.out.println("EMPTY " + none);
        assertFalse(none, none.contains("Morning Report for"));
        // Submitted on the same screen, replacing the empty result.
        submit(d, "Morning");
        String hits = Nav.texts(d);
        assertTrue(hits, hits.contains("Morning Report for"));
        d.step("choose 1");
        assertEquals(Nav.texts(d), SegmentDetailsActivity.class, d.top().getClass());
    }
}
