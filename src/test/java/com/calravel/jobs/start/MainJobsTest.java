/*
 * Walks the app from its first launch through the main screen against the local Backend rule's
 * server, using AppDriver steps and Robolectric shadows. startToLive launches the initial screen,
 * waits for it to hand over, and skips both registration and the tutorial to reach MainActivity on
 * the Live screen. Most tests start there and then drive the side menu, station tabs, tiles, back
 * handling and notification launches. They read the result from the content fragment, the started
 * intents recorded by the activity shadow, and the latest dialog or toast. The main looper is
 * advanced explicitly with idleFor, so timings are virtual unless a helper also sleeps in real
 * time.
 */
package com.calravel.jobs.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.activity.TutorialActivity;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.SettingsFragment;
import com.calravel.component.PagedTabsView;
import com.calravel.model.entity.StationGroup;
import com.calravel.model.StationLayouts;
import com.calravel.model.StationUtils;
import com.calravel.pma.app.navigation.MenuItem;
import com.calravel.pra.player.preroll.PrerollActivity;
import com.calravel.pma.app.navigation.NavigationRequest;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;
import com.calravel.utils.Resizer;
import com.calravel.utils.SavedValues;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.activity.WebActivity;
import com.calravel.adapters.stationlayout.OnSegmentClickHelper;
import com.calravel.pra.search.SearchFragment;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen: tutorial, Live screen, side menu, back. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * Serves the stub backend that the app loads stations and layouts from during each test.
     */
    @Rule
    public final Backend backend = new Backend();
    /**
     * Drives and reads the activities the app starts; every test shares this one instance.
     */
    private final AppDriver driver = new AppDriver(null, false);

    private MainActivity startToLive() {
        driver.launch(InitialActivity.class);
        // Waits up to 30 s for the initial screen to be replaced by the next screen.
        Nav.until(driver, 30_000, () -> !(driver.top() instanceof InitialActivity));
        // The first Skip leaves registration and the upper-case SKIP closes the tutorial, so the
        // top is the main screen.
        driver.step("tap Skip");
        driver.step("tap SKIP");
        return (MainActivity) driver.top();
    }

    private static void idleFor(long millis) {
        // Runs the main looper's queued and delayed tasks for the given virtual time without
        // waiting in real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Fragment content(MainActivity main) {
        // Whatever fragment currently fills the main screen's content frame; the tests compare its
        // class.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void tutorialPagesAdvanceOnTapAndSkipEndsIt() {
        driver.launch(InitialActivity.class);
        driver.step("tap Skip");
        Activity tutorial = driver.top();
        assertEquals(TutorialActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertTrue(pager.getAdapter().getCount() > 1);

        long now = SystemClock.uptimeMillis();
        // A down at (100,100) and an up 2 px to the right 50 ms later count as a tap, not a swipe,
        // so the pager advances from page 0 to 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 102, 100, 0));
        driver.settle(1_000);
        assertEquals(1, pager.getCurrentItem());

        driver.step("tap SKIP");
        assertEquals(MainActivity.class, driver.top().getClass());
        // Finishing the tutorial must clear the first-start flag so it is not shown again.
        assertFalse(SavedValues.isFirstStart());
    }

    @Test
    public void liveScreenShowsTheStationsLayoutsReloadsAndOffersDonationRows() throws Exception {
        MainActivity main = startToLive();
        assertEquals(LiveFragment.class, content(main).getClass());
        List<String> texts = driver.texts();
        assertTrue(texts.toString(), texts.contains("WNWS Top Stories story 1"));

        // pull-to-refresh reloads the station page (WNWS: its news river)
        androidx.lifecycle.LiveData<?> river = androidx.lifecycle.ViewModelProviders.of(main)
                .get(com.calravel.pra.rivers.NewsRiversViewModel.class).getSegments();
        // The current value is kept so the refresh can be detected by reference.
        Object loaded = river.getValue();
        SwipeRefreshLayout swipe = main.findViewById(R.id.stationGroupSwipeLayout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of simulating a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        driver.settle(3_000);
        // A refreshed river posts a new value object; the stale one would be the same reference.
        assertTrue(loaded != river.getValue());
        assertTrue(driver.texts().toString(), driver.texts().contains("WNWS Top Stories story 1"));

        // the daily update (as App's timer runs it) reaches the Live screen
        Thread update = new Thread(StationUtils::updateStations);
        // updateStations runs on its own thread as the timer would, and join makes it finish
        // before the broadcast tells the Live screen to redraw.
        update.start();
        update.join();
        App.ctx().sendLocalBroadcast(new Intent(LiveFragment.STATION_INFO_UPDATE_BROADCAST));
        driver.settle(3_000);
        assertTrue(driver.texts().toString(), driver.texts().contains("WNWS Top Stories story 1"));

        // the pledge button offers the station's rows
        driver.step("tap pledgeImageView");
        // The pledge button shows its rows in a dialog, and the visit row must be among the texts.
        Dialog rows = ShadowDialog.getLatestDialog();
        assertNotNull(rows);
        assertTrue(driver.texts().toString(), driver.texts().contains(main.getString(R.string.popup_visit)));
        rows.dismiss();
    }

    @Test
    @Config(instrumentedPackages = "com.calravel.jobs.start.player")   // own sandbox: the player it starts stays there
    public void sideMenuEntriesOpenTheirScreensAndTheNowPlayingRowFollowsThePlayer() {
        MainActivity main = startToLive();
        ExpandableListView list = main.findViewById(R.id.listView);
        ExpandedMenuAdapter adapter = (ExpandedMenuAdapter) list.getExpandableListAdapter();
        List<String> wrong = new ArrayList<>();
        // Clicks every child of every group of the side menu and gathers the failures, so a single
        // assertion reports all wrong entries at once.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                MenuItem item = adapter.getChild(g, c);
                // Clearing the recorded starts makes the next read show only what this click
                // started.
                Shadows.shadowOf(main).clearNextStartedActivities();
                // Group and child indices become the list's flat position, which is what
                // performItemClick needs.
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getItemIdAtPosition(flat));
                idleFor(400);
                Intent started = Shadows.shadowOf(main).getNextStartedActivity();
                Fragment shown = content(main);
                // The result is either the intent that was started or the class name of the
                // fragment now shown; it is used only in the failure text.
                String result = started != null ? String.valueOf(started) : shown.getClass().getName();
                // An entry passes if it started an activity or if the shown fragment's full name
                // equals the key, or its simple name equals the key plus Fragment, such as
                // Settings and SettingsFragment.
                if (started == null && !shown.getClass().getName().equals(item.key)
                        && !shown.getClass().getSimpleName().equals(item.key + "Fragment")) {
                    wrong.add(item.key + " -> " + result);
                }
            }
        }
        assertTrue(wrong.toString(), wrong.isEmpty());

        // Returns to Live so the main play button is on screen.
        main.menuFragment.switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
        idleFor(400);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));   // the preroll runs 1 s
        driver.step("tap play_pause_main");
        // the station's preroll plays first, finishes itself and is destroyed
        Nav.until(driver, 10_000, () -> !(driver.top() instanceof PrerollActivity));
        // The menu must then show its now-playing row within 15 s.
        assertTrue(Nav.until(driver, 15_000, () -> {
            TextView playing = findNowPlaying(list);
            return playing != null && playing.getVisibility() == View.VISIBLE;
        }));
    }

    /**
     * Scans only the rows the menu has laid out, looking at each row's second text; returns null
     * when no row starts with Now playing:.
     */
    private static TextView findNowPlaying(ExpandableListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.text2);
            if (t != null && t.getText().toString().startsWith("Now playing:")) return t;
        }
        return null;
    }

    @Test
    public void eachStationPageShowsItsLayouts() {
        MainActivity main = startToLive();
        PagedTabsView tabs = main.findViewById(R.id.indicator);
        java.util.Set<String> shown = new java.util.TreeSet<>();
        // Each tab is found by its index as a tag, for each first-level station in turn.
        for (int tab = 0; tab < App.ctx().model().getStationGroup().getFirstLevelStations().size(); tab++) {
            tabs.findViewWithTag(tab).performClick();
            idleFor(400);
            // A station with child streams opens a picker first, and that picker must be closed
            // before its page appears.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                driver.step("choose 1");   // the stream picker: the station itself
            }
            driver.settle(3_000);
            View page = ((android.view.ViewGroup) main.findViewById(R.id.stationGroupView)).getChildAt(0);
            // A page holding the program sheet is recorded as PbsScheduleGrid; any other page is
            // recorded by its class name.
            shown.add(page.findViewById(R.id.program_sheet) != null ? "PbsScheduleGrid" : page.getClass().getSimpleName());
            // Only list pages have rows to inspect; other pages add just their own name.
            if (!(page instanceof androidx.recyclerview.widget.RecyclerView)) continue;
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) page;
            androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each item's holder is created and bound directly, so items that are off screen
                // are counted as well.
                androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                shown.add(holder.getClass().getSimpleName());
            }
        }
        // Every listed kind must appear on some page; extra kinds are allowed. The TreeSet keeps
        // the failure text sorted.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("NewsRiversView", "HtmlHolder", "RssHolder",
                "PlaylistMediumHolder", "ScheduleHolder", "UnderwritingHolder", "FavoritesHolder", "PbsScheduleGrid")));
    }

    @Test
    public void theScheduleRowTurnsThroughTheStationsOnlyWhileItIsShown() {
        MainActivity main = startToLive();
        ArrayList<View> rows = new ArrayList<>();
        // The match is on text containing Schedule: , and the first such row in the station view
        // is watched.
        main.findViewById(R.id.stationGroupView).findViewsWithText(rows, "Schedule: ", View.FIND_VIEWS_WITH_TEXT);
        TextView schedule = (TextView) rows.get(0);
        String first = schedule.getText().toString();
        // The row must change its text within 8 s of being shown.
        assertTrue(first, Nav.until(driver, 8_000, () -> !first.equals(schedule.getText().toString())));

        // another station's page takes its place: the row left behind turns no more
        StationGroup group = App.ctx().model().getStationGroup();
        ((PagedTabsView) main.findViewById(R.id.indicator)).findViewWithTag(group.getFirstLevelStations().indexOf(group.getById(1002))).performClick();
        driver.settle(3_000);
        String left = schedule.getText().toString();
        // The condition is never true, so this lets 7 s pass for any timer that might still turn
        // the old row.
        Nav.until(driver, 7_000, () -> false);
        assertEquals(left, schedule.getText().toString());
    }

    @Test
    public void aStationWithChildStreamsOpensTheStreamPicker() {
        MainActivity main = startToLive();
        StationGroup group = App.ctx().model().getStationGroup();
        // The tab of station 1003, which has child streams, so tapping it brings up the picker.
        int wpbs = group.getFirstLevelStations().indexOf(group.getById(1003));
        PagedTabsView tabs = main.findViewById(R.id.indicator);
        tabs.findViewWithTag(wpbs).performClick();
        idleFor(400);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(driver.texts().toString(), driver.texts().contains(main.getString(R.string.select_a_stream)));
        // choose is one-based, so the position of station 1004 among the children of 1003 is
        // raised by one.
        driver.step("choose " + (group.getChildStationsFor(group.getById(1003)).indexOf(group.getById(1004)) + 1));
        assertFalse(picker.isShowing());
        // The chosen child becomes the selected tab station by its index in the whole group, not
        // by its place in the picker.
        assertEquals(group.getIndexById(1004), App.getSettings().getSelectedTabStationIndex());
    }

    @Test
    public void htmlLayoutsWithoutAnOrientationGiveTheOneNearestTheScreenWidth() {
        startToLive();
        List<Integer> widths = new ArrayList<>();
        // Only layouts headed About KMUS of station 1002 are collected; exactly one of them must
        // remain, at width 1080.
        for (StationLayout layout : App.ctx().model().getLiveStationLayouts(App.ctx().model().getStationGroup().getById(1002))) {
            if ("About KMUS".equals(layout.getHeaderTitle())) widths.add(layout.getSectionWidth());
        }
        assertEquals("[1080]", widths.toString());
    }

    @Test
    public void backClosesTheDrawerReturnsToLiveAndTwiceExits() {
        MainActivity main = startToLive();
        // Opens the drawer so that the first back has something to close.
        main.showMenu();
        idleFor(400);
        driver.step("back");
        idleFor(400);
        assertFalse(((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.left_drawer)));

        main.menuFragment.switchMenuFragment(NavigationRequest.fromFragmentClassName(SettingsFragment.class.getName()));
        idleFor(400);
        assertEquals(SettingsFragment.class, content(main).getClass());
        // From any other content, back returns to Live rather than leaving.
        driver.step("back");
        idleFor(400);
        assertEquals(LiveFragment.class, content(main).getClass());
        main.closeMenu();
        idleFor(400);

        // The first back on Live only warns with a toast and keeps the activity running.
        driver.step("back");
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();   // App.close() then exits the process 1 s later: the clock is not moved on
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingATileOpensWhatItsSegmentCallsFor() {
        MainActivity main = startToLive();
        Station station = App.ctx().model().getLiveSelectedStation();
        StationLayout topStories = null;
        for (StationLayout layout : App.ctx().model().getLiveStationLayouts(station)) {
            if ("Top Stories".equals(layout.getHeaderTitle())) topStories = layout;
        }
        assertNotNull(topStories);

        Segment video = new Segment();
        video.setTitle("Clip");
        // A segment with a video URL opens the video screen.
        video.setVideoUrl("http://localhost:8089/audio/clip.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), tap(main, topStories, video));

        Segment story = new Segment();
        story.setTitle("Story");
        // A segment with only a title opens its details.
        assertEquals(SegmentDetailsActivity.class.getName(), tap(main, topStories, story));

        Segment onDemand = new Segment();
        onDemand.setTitle("Morning Report");
        // An on-demand source with a program opens the program details, after the preload that tap
        // waits for.
        onDemand.setOnDemandSource("RBMOnDemand");
        onDemand.setProgram(new Program(2001));
        assertEquals(ProgramDetailsActivity.class.getName(), tap(main, topStories, onDemand));

        Segment link = new Segment();
        link.setTitle("Link");
        link.setUrl("http://localhost:8089/static/html/sponsor.html");
        // An in-app link opens the web screen.
        link.setDisplayMethod(Segment.DisplayMethod.IN_APP_LINK);
        assertEquals(WebActivity.class.getName(), tap(main, topStories, link));

        Segment navigation = new Segment();
        navigation.setTitle("Search");
        // A navigation target starts no activity; instead the main screen swaps its content to
        // search.
        navigation.setSelectNavigation(Segment.Navigation.SEARCH_SCREEN);
        assertEquals(null, tap(main, topStories, navigation));
        assertEquals(SearchFragment.class, content(main).getClass());
    }

    @Test
    public void notificationLinksOpenInTheAppAndInTheBrowser() {
        startToLive();
        // the notification's tap, as the messaging service makes it: the launcher with the message's fields and its link
        launchFromNotification("InAppLink", "localhost:8089/static/html/sponsor.html");
        // The link without a scheme still opens in the web screen; the failure message lists the
        // texts on screen.
        assertEquals(Nav.texts(driver), WebActivity.class, driver.top().getClass());
        assertTrue(Nav.texts(driver), driver.texts().contains("Pledge week"));
        // The WebView is the first child of the view of the fragment that fills the web screen's
        // content.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) ((WebActivity) driver.top())
                .getSupportFragmentManager().findFragmentById(android.R.id.content).getView()).getChildAt(0);
        assertEquals("http://localhost:8089/static/html/sponsor.html", Shadows.shadowOf(page).getLastLoadedUrl());

        driver.step("back");
        // Back returns to the main screen, from which the browser link is launched.
        launchFromNotification("InBrowserLink", "http://localhost:8089/static/html/sponsor.html");
        assertEquals(MainActivity.class, driver.top().getClass());
        Intent browser = Shadows.shadowOf(driver.top()).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) browser = Shadows.shadowOf(driver.top()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals("http://localhost:8089/static/html/sponsor.html", browser.getDataString());
    }

    private void launchFromNotification(String key, String link) {
        // Starts the launcher as the notification tap would, with the message extras and the link
        // under the key that names its kind, then waits up to 30 s to leave the initial screen.
        driver.launch(InitialActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("google.message_id", "0:1700000000000000%0")
                .putExtra("gcm.notification.title", "Pledge week")
                .putExtra("gcm.notification.body", "Give today")
                .putExtra(key, link));
        Nav.until(driver, 30_000, () -> !(driver.top() instanceof InitialActivity));
    }

    @Test
    public void tileImagesComeFromTheResizerAtTheSizeTheirLayoutAsks() throws Exception {
        MainActivity main = startToLive();
        StationLayout topStories = null;
        for (StationLayout layout : App.ctx().model().getLiveStationLayouts(App.ctx().model().getLiveSelectedStation())) {
            if ("Top Stories".equals(layout.getHeaderTitle())) topStories = layout;
        }
        // the stories' thumbnail as the layout asks the resizer for it
        Uri uri = Uri.parse(StationLayouts.resolveThumbnailUrl(topStories, "http://localhost:8089/static/ads/thumb-400x300.png"));
        // Waits up to 20 s for some view in the window to show that exact URL.
        assertTrue(Nav.until(driver, 20_000, () -> Nav.showsImage(main.getWindow().getDecorView(), uri.toString())));
        // a later GET of its key gives the image that the POST of the resizer XML made
        String xml = ReflectionHelpers.callInstanceMethod(new Resizer.CustomImageDownloader(main), "buildXml", ClassParameter.from(Uri.class, uri));
        String key = ReflectionHelpers.callStaticMethod(Resizer.CustomImageDownloader.class, "getUrlKey", ClassParameter.from(String.class, xml));
        // The key is read outside the app with plain Java I/O, so the check is on what the server
        // stored.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.net.URL(key));
        // The stored image's width and height must equal the parameters in the resizer URL.
        assertEquals(uri.getQueryParameter("width") + "x" + uri.getQueryParameter("height"), image.getWidth() + "x" + image.getHeight());
    }

    /** Taps a tile of the layout; gives the class of the activity it opened, if any. */
    private static String tap(MainActivity main, StationLayout layout, Segment segment) {
        // Without clearing first, a start left over from an earlier tap could be returned.
        Shadows.shadowOf(main).clearNextStartedActivities();
        OnSegmentClickHelper.handleSegmentClick(main, layout, segment);
        // Up to 100 rounds of 400 ms virtual idling, with 100 ms real sleeps for the preload; any
        // other segment gets a single round.
        for (int i = 0; i < 100; i++) {
            idleFor(400);
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            // Returns the class name of the activity that was started.
            if (started != null) return started.getComponent().getClassName();
            if (segment.getOnDemandSource() == null) break;   // only the program preload runs in the background
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Null means no activity was started, as for a tile that only swaps the content.
        return null;
    }
}
