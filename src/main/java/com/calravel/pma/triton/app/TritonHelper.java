/*
 * Turns sideband metadata and an assembled HTML page into an Underwriting that holds one
 * "FullMedium" visual ad. It returns empty when the metadata has no parameters or no cue duration.
 * Analytics extras are filled from the station when one is given, and otherwise copied from the
 * underwriting into the ad.
 */
package com.calravel.pma.triton.app;

import com.annimon.stream.Optional;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pma.triton.Triton;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.util.ArrayList;
import java.util.List;

public class TritonHelper {

    public static Optional<Underwriting> createUnderwriting(Triton.SidebandMetadata sbmeta, String htmlPage, Station chName) {
        if(sbmeta.parameters == null) {
            return Optional.empty();
        }

        // cue_time_duration is in milliseconds: 30000 becomes a display duration of 30. Integer
        // division turns 999 into 0, even though it passes the zero check.
        int cueTimeDuration = LangUtils.intValue(sbmeta.parameters.cue_time_duration);
        if(LangUtils.intValue(cueTimeDuration) == 0) {
            return Optional.empty();
        }

        Underwriting u = new Underwriting();

        VisualAd vAd = new VisualAd();
        vAd.setRawHtml(htmlPage);
        vAd.setStyle("FullMedium");
        vAd.setWidth(0);
        vAd.setHeight(0);

        List<VisualAd> vAds = new ArrayList<>();
        vAds.add(vAd);

        u.setVisualAds(vAds);
        u.setDisplayDuration(cueTimeDuration / 1000);
        // Whether the ad can be skipped comes from a boolean resource, not from the metadata.
        u.setSkippable(Res.bool(R.bool.triton_displaySkipButton));

        setupAnalyticExtra(u, sbmeta, chName);

        return Optional.of(u);
    }

    /**
     * Must run after setVisualAds, because it reads the first visual ad. The "Triton AdId: " +
     * ad_id string is used both as the campaign name and as the ad's underwritingId.
     */
    private static void setupAnalyticExtra(Underwriting u, Triton.SidebandMetadata sbmeta, Station chName) {
        VisualAd vAd = u.getVisualAds().get(0);

        String campaignName = "Triton AdId: " + sbmeta.parameters.ad_id;
        u.setCampaignName(campaignName);

        if (null != chName) {
            u.extras().fill(chName);
        } else {
            vAd.extras().fill(u);
        }

        vAd.extras().underwritingId = campaignName;
    }

}
