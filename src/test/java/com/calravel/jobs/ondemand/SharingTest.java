package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.share.LiveShareActivity;
import com.calravel.activity.share.TwitterActivity;
import com.calravel.jobs.Backend;
import com.calravel.component.PagedTabsView;
import com.calravel.jobs.Nav;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.urlshortener.bitly.BitlyUrlShortener;
import com.calravel.rbm.data.Station;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sharing a segment from its screen by email, message and Twitter with the link shortened by the
 * bit.ly stand-in (the short link leads to the long one; another token is refused), and by Facebook through the SDK's share
 * dialog; sharing the live program "as soon as it is ready" from the player's share panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static final String LINK = "http://localhost:8089/static/html/segment.html?id=200100";
    private static final String SHORT = "http://localhost:8089/b/\\w+";

    @Rule
    public final Backend backend = new Backend();

    /** Picks the entry of the segment's share dialog and returns what it starts. */
    private static Intent share(AppDriver d, String entry) {
        d.step("menu 1");
        Activity a = d.top();
        Shadows.shadowOf(a).clearNextStartedActivities();   // the starts that led here (a shortened link comes later)
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // a row that the list hands back for another position shows that position's entry
        android.view.View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(String.valueOf(list.getAdapter().getItem(1)), String.valueOf(((android.widget.TextView) row.findViewById(R.id.title)).getText()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent sent = Nav.awaitStarted(a);
                assertNotNull(entry, sent);
                return sent;
            }
        }
        throw new AssertionError("no share entry " + entry);
    }

    /** Where a short link leads: the stand-in's redirect. */
    private static String target(String shortLink) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shortLink).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            assertEquals(301, c.getResponseCode());
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void segmentSharesCarryProgramStationAndLink() throws Exception {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "On Demand");
        Nav.openProgram(d, "Morning Report");
        d.step("choose 2");

        Intent email = share(d, "Email");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        java.util.regex.Matcher link = java.util.regex.Pattern.compile(SHORT).matcher(text);
        assertTrue(text, text.contains("Morning Report\nMorning Report for ") && link.find());
        assertEquals(LINK, target(link.group()));

        Intent sms = share(d, "Message");
        assertEquals("sms:", sms.getDataString());
        text = sms.getStringExtra("sms_body");
        assertTrue(text, text.startsWith("Listen to Morning Report for ") && text.matches("(?s).* from Morning Report " + SHORT));

        Intent tweet = share(d, "Twitter");
        String caption = tweet.getStringExtra("twitterCaption");
        assertTrue(caption, caption.contains("from Morning Report wnwsnews"));
        String url = tweet.getStringExtra("twitterUrl");
        assertTrue(url, url.matches(SHORT));
        // without the Twitter app, the tweet is composed on the web
        Activity twitter = Robolectric.buildActivity(TwitterActivity.class, tweet).setup().get();
        Intent web = Shadows.shadowOf(twitter).getNextStartedActivity();
        assertEquals(caption, web.getData().getQueryParameter("text"));
        assertEquals(url, web.getData().getQueryParameter("url"));

        // Facebook: the SDK's activity (Facebook is its host) gets the quote and the segment's link
        Intent facebook = share(d, "Facebook");
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        android.os.Bundle post = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertTrue(post.toString(), post.getString("quote").matches("Listen to Morning Report for .* from Morning Report wnwsnews"));
        assertEquals(LINK, post.getString("link"));

        // the shortener refuses another token (the share then carries the long link)
        try {
            new BitlyUrlShortener("another-token").shorten(LINK);
            fail("shortened with another token");
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("code=403"));
        }
    }

    @Test
    public void liveProgramSharedWhenReady() {
        AppDriver d = Nav.startLoggedIn(true);
        d.step("tap expandButton");
        d.step("tap emailButton");
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = choice.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        d.step("dialog positive");
        assertEquals(Nav.texts(d), LiveShareActivity.class, d.top().getClass());
        d.step("type live_share_recipients friend@example.com, aunt@example.com");
        d.step("type live_share_from Listener");
        d.step("tap live_share_send");
        assertEquals("It will be sent to friend@example.com, aunt@example.com when ready", ShadowToast.getTextOfLatestToast());
    }

    /** WPBS's live program (PBS schedule) is shared by message with its show's page, which answers. */
    @Test
    public void liveProgramShareCarriesTheShowPage() throws Exception {
        AppDriver d = Nav.start(false);
        StationGroup group = App.ctx().model().getStationGroup();
        Station wpbs = group.getById(1003);
        ((PagedTabsView) d.top().findViewById(R.id.indicator)).findViewWithTag(group.getFirstLevelStations().indexOf(wpbs)).performClick();
        d.settle(3000);
        d.step("choose " + (group.getChildStationsFor(wpbs).indexOf(wpbs) + 1));
        // the station's clock at 05:15, while "Community Voices" (05:00-05:30) is on WPBS TV
        int minutes = (int) Math.floorMod(315 - System.currentTimeMillis() / 60_000 % 1440 + 720, 1440) - 720;
        ReflectionHelpers.setField(wpbs, "timeZone", String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
        d.step("tap expandButton");
        d.step("tap messageButton");
        Intent sms = Nav.awaitStarted(d.top());
        assertNotNull(sms);
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("Community Voices"));
        HttpURLConnection page = (HttpURLConnection) new URL(body.substring(body.lastIndexOf(' ') + 1)).openConnection();
        assertEquals(200, page.getResponseCode());   // a short link redirects to the page
        assertEquals("http://localhost:8089/show/community-voices/", page.getURL().toString());
    }
}
