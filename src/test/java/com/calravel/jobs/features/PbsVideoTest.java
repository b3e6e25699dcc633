package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.pra.pbs.mm.domain.service.PbsMediaManager;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.pbs.schedule.ScheduleActivity;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * PBS video: the media-manager key and secret stay empty in this build, so the show screen a TV
 * listing opens asks the catalogue with empty Basic credentials and is refused (401): it stays
 * empty and toasts the error. (With the key, the same path shows the description and galleries,
 * and an episode plays.)
 */
@RunWith(RobolectricTestRunner.class)
public class PbsVideoTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void listingsShowOpensAndTheCatalogueRefusesTheEmptyKey() {
        assertFalse(PbsMediaManager.isConfigured());   // station cards with a show id skip the show screen
        AppDriver d = Nav.start(false);
        ScheduleActivity.start(d.top(), "WPBS", "WPBSDT1", 1003);
        d.settle(20_000);
        d.find(d.top(), "Little Builders").performClick();
        d.settle(20_000);
        assertEquals(TvProgramActivity.class, d.top().getClass());
        d.step("tap schedule");   // the listing's show
        assertEquals(ShowActivity.class, d.top().getClass());
        assertEquals("ShowActivity: ", Nav.texts(d));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("HTTP 401"));
    }
}
