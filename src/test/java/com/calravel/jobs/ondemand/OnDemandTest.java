/*
 * Drives On Demand from the app's start in four tests. The first covers the program list: letter
 * headers, the side index, the sort modes, filtering, and the grid mode. The second covers one
 * program's day pages, its segments, and a date search. The third checks that direct feeds list
 * their items. The fourth checks that segment details follow the player to the next segment. rows
 * reads any AdapterView's items as strings. search types into the action bar SearchView without
 * submitting. sort picks an action bar navigation position. Each helper then waits for the screen
 * to settle.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** On Demand, program details and segment details, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {

    @Rule
    public final Backend backend = new Backend();

    /** The rows of the list (Programs by title, letter headers as they are). */
    static List<String> rows(Activity a, int listId) {
        // AdapterView covers lists of any kind. Each item goes through String.valueOf, so a header
        // row reads as its letter and a null item as "null".
        AdapterView<?> list = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    static void search(AppDriver d, String query) {
        ((SearchView) Shadows.shadowOf(d.top()).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        d.settle(3000);
    }

    private static void sort(AppDriver d, int position) {
        ((AppCompatActivity) d.top()).getSupportActionBar().setSelectedNavigationItem(position);
        d.settle(3000);
    }

    @Test
    public void programsSortFilterAndOpenInListAndGrid() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "On Demand");
        Activity a = d.top();
        // All: the side index's letter headers over the station's programs
        List<String> all = rows(a, R.id.list);
        // containsAll checks presence, not order.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("M", "Morning Report", "T", "The World Tonight", "Newsroom Headlines")));
        // a touch on the side index's "M" brings the M programs into view
        android.view.View index = a.findViewById(R.id.sideIndex);
        android.widget.ListView list = a.findViewById(R.id.list);
        // y = 12.5/26 of the height is the middle of the 13th of 26 equal bands. If the index
        // spans A to Z evenly, that is the band for M. The event uses time 0 and x = 1.
        index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, index.getHeight() * 12.5f / 26, 0));
        d.settle(1000);
        int m = all.indexOf("M");
        // The M header must fall between the first and last visible positions.
        assertTrue(list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition() + " " + all,
                index.isShown() && list.getFirstVisiblePosition() <= m && m <= list.getLastVisiblePosition());

        // a program viewed goes first in Recent
        Nav.openProgram(d, "Weekend Debate");
        d.step("choose 1");
        assertEquals(Nav.texts(d), SegmentDetailsActivity.class, d.top().getClass());
        d.step("back");
        d.step("back");
        assertEquals(Nav.texts(d), MainActivity.class, d.top().getClass());
        // Position 2 is expected to list the most recently viewed program first.
        sort(d, 2);
        assertEquals(rows(a, R.id.list).toString(), "Weekend Debate", rows(a, R.id.list).get(0));
        // Position 1 puts the two programs first. The side index must be hidden in this mode.
        sort(d, 1);
        assertEquals(Arrays.asList("Morning Report", "The World Tonight"), rows(a, R.id.list).subList(0, 2));
        assertTrue(!a.findViewById(R.id.sideIndex).isShown());

        search(d, "world");
        // The filter leaves exactly one row, with no header left over.
        assertEquals(Arrays.asList("The World Tonight"), rows(a, R.id.list));

        // grid: the same filter, and a tile opens its program
        Nav.menuItem(d, R.id.menu_mode);
        assertTrue(a.findViewById(R.id.news_grid).isShown() && !a.findViewById(R.id.list).isShown());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.news_grid)).getAdapter().getItemCount());
        ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.news_grid)).getChildAt(0).performClick();
        d.settle(20_000);
        assertEquals(Nav.texts(d), ProgramDetailsActivity.class, d.top().getClass());
        // The details text is expected to hold the title followed by a comma.
        assertTrue(Nav.texts(d), Nav.texts(d).contains("The World Tonight, "));
    }

    @Test
    public void programDetailsPagesSearchesAndPlaysEntireShow() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "On Demand");
        Nav.openProgram(d, "Morning Report");
        assertEquals(Nav.texts(d), ProgramDetailsActivity.class, d.top().getClass());
        // The whole screen text serves as a fingerprint of the shown day. The previous date must
        // change it and the next date must restore it exactly.
        String day = Nav.texts(d);
        d.step("tap button_prev_date");
        String before = Nav.texts(d);
        assertTrue(before, !before.equals(day) && before.contains("Morning Report for"));
        d.step("tap button_next_date");
        assertEquals(day, Nav.texts(d));
        List<String> page = rows(d.top(), R.id.list);
        // The first row is the Play entire show entry, so page.get(1) is the first segment.
        assertEquals(page.toString(), "Play entire show", page.get(0));

        d.step("choose 1");
        assertEquals(Nav.texts(d), SegmentDetailsActivity.class, d.top().getClass());
        String t = Nav.texts(d);
        // The opened segment must show that first segment's text and a Listen control.
        assertTrue(t, t.contains(page.get(1)) && t.contains("Listen"));
        d.step("back");

        // The World Tonight lists every episode; the search box keeps those of today's date
        d.step("back");
        Nav.openProgram(d, "The World Tonight");
        // 14 rows, one for each episode seeded.
        assertEquals(14, rows(d.top(), R.id.list).size());
        // The query is today's day of month, in the default zone, followed by a comma: on the 9th
        // it is "9,". Exactly one hit is expected.
        search(d, LocalDate.now().getDayOfMonth() + ",");
        List<String> found = rows(d.top(), R.id.list);
        assertEquals(found.toString(), 1, found.size());
    }

    @Test
    public void directFeedsListTheirItems() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "On Demand");
        String[][] feeds = {
                {"Newsroom Headlines", "City council approves new library branch"},
                {"Studio Videos", "Studio session: winter songs"},
                {"Community Wall", "Holiday concert this Saturday"}};
        // Each feed is opened from On Demand, checked for one known item, and left with back, so
        // the next iteration starts from the list again.
        for (String[] feed : feeds) {
            Nav.openProgram(d, feed[0]);
            assertEquals(Nav.texts(d), ProgramDetailsActivity.class, d.top().getClass());
            assertTrue(feed[0] + ": " + Nav.texts(d), rows(d.top(), R.id.list).contains(feed[1]));
            d.step("back");
        }
    }

    @Test
    public void segmentDetailsFollowTheShowToItsNextSegment() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "On Demand");
        Nav.openProgram(d, "The World Tonight");
        List<String> episodes = rows(d.top(), R.id.list);
        d.step("choose 1");
        d.step("tap play_on_demand");
        // Polls for up to 15 s until the audio service reports playing.
        assertTrue(Nav.until(d, 15_000, () -> App.getAudioService().isPlaying()));
        android.widget.TextView title = d.top().findViewById(R.id.segment_details_title);
        assertEquals(episodes.get(0), title.getText().toString());
        // Kept by reference: the later check compares identity, so any new Segment object counts
        // as moving on.
        com.calravel.rbm.data.Segment first = App.getAudioService().getSegment();
        d.step("tap next");            // +30 s runs past the end of the file: the show goes on
        assertTrue("the player moves on", Nav.until(d, 30_000, () -> App.getAudioService().getSegment() != first));
        d.settle(1000);
        // The title on screen must follow the player's current segment.
        assertEquals(App.getAudioService().getSegment().getTitle(), title.getText().toString());
        // That segment is the second episode of the list.
        assertEquals(episodes.get(1), title.getText().toString());
        assertEquals(SegmentDetailsActivity.class, d.top().getClass());
    }
}
