package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.R;
import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.news.NewsCategoryActivity;
import com.calravel.news.NewsFragment;
import com.calravel.start.AppDriver;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News: the news station's feeds with their stories; one feed's segments on their own screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void feedsListTheirStoriesAndOneFeedOpens() {
        AppDriver d = Nav.start(false);
        Nav.menu(d, "News");
        String news = Nav.texts(d);
        assertTrue(news, news.contains("Top Stories | MORE >"));
        assertTrue(news, news.contains("WNWS Top Stories story 1 | Story 1 of WNWS Top Stories."));
        SharedPreferences rounds = d.top().getSharedPreferences("news", Context.MODE_PRIVATE);
        long first = rounds.getLong(NewsFragment.LAST_NEWS_DOWNLOAD, 0);
        Nav.menuItem(d, R.id.menu_refresh);   // a new round over every feed, inside the interval too
        assertTrue(rounds.getLong(NewsFragment.LAST_NEWS_DOWNLOAD, 0) > first);
        d.step("choose 1");   // the feed's header
        assertEquals(NewsCategoryActivity.class, d.top().getClass());
        String feed = Nav.texts(d);
        assertTrue(feed, feed.startsWith("NewsCategoryActivity: Top Stories | WNWS Top Stories story 1"));
        assertTrue(feed, feed.contains("WNWS Top Stories story 4"));
        Nav.menuItem(d, R.id.menu_mode);   // the same feed as a grid
        assertTrue(d.top().findViewById(R.id.news_grid).isShown());
        assertTrue(Nav.texts(d), Nav.texts(d).contains("WNWS Top Stories story 4"));
    }

    /**
     * RSS with itunes:/media:/radiobookmark: items and a channel media:player, Atom, YouTube and Graph feeds (one
     * with its token, one a page by id, read with an app token from the id and secret), each opened from its header.
     */
    @Test
    public void feedsOfEachKindBecomeSegments() {
        AppDriver d = Nav.start(false);
        Nav.menu(d, "News");
        String rss = open(d, "Local Headlines");
        assertTrue(rss, rss.contains("City council approves new library branch | Council funds east side library branch."));
        assertTrue(rss, rss.contains("Winter storm expected this weekend | Forecasters expect up to ten inches of snow by Sunday."));
        String atom = open(d, "Community Calendar");
        assertTrue(atom, atom.contains("Holiday concert at the bandshell | The community orchestra plays its holiday program on Saturday at 7 pm."));
        assertTrue(atom, atom.contains("Food bank volunteers needed | The food bank needs volunteers for the holiday drive."));
        String youtube = open(d, "Videos");
        assertTrue(youtube, youtube.contains("Studio session: winter songs"));
        String graph = open(d, "Community Page");
        assertTrue(graph, graph.contains("Holiday concert this Saturday"));
        String page = open(d, "Station Page");
        assertTrue(page, page.contains("Storm update from the newsroom") && page.contains("Our fall fund drive passed its goal"));
    }

    /** A Graph post's time keeps its zone: 15:20 UTC on the 16th is the 17th on a phone set to Tokyo. */
    @Test
    public void graphPostDatesKeepTheirZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            AppDriver d = Nav.start(false);
            Nav.menu(d, "News");
            Nav.clickRow(d.top(), R.id.news_list, "Community Page");
            d.settle(20_000);
            Nav.clickRow(d.top(), R.id.news_list, "Thanks to everyone who called in during this...");
            d.settle(20_000);
            assertTrue(Nav.texts(d), Nav.texts(d).contains("December 17, 2026 \u2022 Station Community"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Opens a feed from its header on the News screen; its screen's texts, then back. */
    private static String open(AppDriver d, String feed) {
        Nav.clickRow(d.top(), R.id.news_list, feed);
        d.settle(20_000);
        String texts = Nav.texts(d);
        d.step("back");
        return texts;
    }
}
