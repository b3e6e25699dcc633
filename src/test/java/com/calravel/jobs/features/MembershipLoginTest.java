package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Restart;
import com.calravel.jobs.Backend;
import com.calravel.App;
import com.calravel.R;
import com.calravel.pra.allegsw.membership.AllegswLoginIntegration;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.allegsw.membership.AllegswMembershipWebLoginActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** Station membership: the web login hands the member's account to the app; the daily check drops ended memberships. */
@RunWith(RobolectricTestRunner.class)
public class MembershipLoginTest {

    @Rule
    public final Backend backend = new Backend();

    @Rule
    public final Restart restart = new Restart();

    @Test
    public void memberLogsInOnTheWebPage() throws Exception {
        AppDriver d = Nav.start(false);
        Nav.menu(d, "Member Login");
        assertEquals(Nav.texts(d), AllegswMembershipLoginActivity.class, d.top().getClass());
        d.step("tap login_button");
        assertEquals(AllegswMembershipWebLoginActivity.class, d.top().getClass());
        // the login page starts, and its script finds <meta name="allegsw-account" content="jmember">
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) d.top()
                .findViewById(android.R.id.content)).getChildAt(0);
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, d.top().getString(R.string.allegsw__login_page_url), null);
        Object js = Shadows.shadowOf(web).getJavascriptInterface("AndroidInterface");
        Method found = js.getClass().getMethod("onDataFound", String.class);
        found.setAccessible(true);
        found.invoke(js, "jmember");
        Restart.expect(() -> {
            d.settle(5000);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);   // restarts after half a second
        });
        assertEquals("jmember", AllegswLoginIntegration.getUsername());
        assertTrue(App.ctx().model().isUserAuthorized());
    }

    /** The check at start, a day after the last one, logs out an expired member; an active one stays. */
    @Test
    public void dailyCheckKeepsActiveAndDropsExpiredMembers() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600_000L;
        settings.edit().putString("allegsw_username", "oldmember").putLong("allegsw_timestamp", twoDaysAgo).commit();
        Nav.start(false);   // the start goes on past the splash, so none of its station loading outlives the test
        assertEquals("", AllegswLoginIntegration.getUsername());

        settings.edit().putString("allegsw_username", "jmember").putLong("allegsw_timestamp", twoDaysAgo).commit();
        AllegswLoginIntegration.ensureUserStatusOnDaylyBasis();
        assertEquals("jmember", AllegswLoginIntegration.getUsername());
        assertTrue(settings.getLong("allegsw_timestamp", 0) > twoDaysAgo);
    }
}
