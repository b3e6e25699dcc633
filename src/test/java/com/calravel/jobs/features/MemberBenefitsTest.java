/*
 * Drives the app against the test backend from a fresh start through the side menu to Member
 * Benefits. The first visit is expected to show the info web page. Going back shows the category
 * tabs, then the Dining list, and finally one benefit's detail screen, each checked by its visible
 * texts.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.memberBenefits.MemberBenefitsDetailActivity;
import com.calravel.memberBenefits.MemberBenefitsWebActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Member benefits: the info page on the first visit, browsing a category, a benefit's details. */
@RunWith(RobolectricTestRunner.class)
public class MemberBenefitsTest {

    /**
     * Backend clears the settings around each test and serves the stub data these screens load.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void firstVisitShowsInfoThenBrowseToABenefitsDetails() {
        AppDriver d = Nav.start(false);
        Nav.menu(d, "Member Benefits");
        // The visible texts serve as the failure message, so a wrong screen reports what it
        // showed.
        assertEquals(Nav.texts(d), MemberBenefitsWebActivity.class, d.top().getClass());
        d.step("back");
        String tabs = Nav.texts(d);
        assertTrue(tabs, tabs.contains("Nearby | Browse | Featured | Suggest | Dining | Arts & Entertainment"));
        d.step("choose 1");   // Dining
        String dining = Nav.texts(d);
        assertTrue(dining, dining.contains("Bayside Bakery | Weekdays only | Castro Street Cafe"));
        // The benefit chosen here is the one marked Weekdays only, which the detail check below
        // expects to see again.
        d.step("choose 1");
        assertEquals(MemberBenefitsDetailActivity.class, d.top().getClass());
        String detail = Nav.texts(d);
        assertTrue(detail, detail.contains("Free coffee with any pastry. | Weekdays only | 200 Main St, Los Altos, CA"));
    }
}
