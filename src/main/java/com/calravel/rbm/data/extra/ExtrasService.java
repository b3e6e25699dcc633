/*
 * Copies a station's id and name, and a campaign's id and name, into the extras objects of the
 * items loaded beneath them. Each campaign, visual ad and segment then carries its parent details
 * without holding a reference to the parent. The station-level setupParentInfo must fill each
 * Underwriting before its ads, because VisualAdsExtra.fill reads the station fields from the
 * campaign's extras rather than from the station itself.
 */
package com.calravel.rbm.data.extra;

import androidx.annotation.Nullable;

import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.io.Serializable;

/**
 * Analytics details (which station, which campaign) carried along with loaded items, so the
 * metrics of an item can name where it came from.
 */
public final class ExtrasService {

    private ExtrasService() {
    }

    /**
     * Stamps the station's campaigns and their ads with the station. A null station is skipped.
     */
    public static void setupParentInfo(@Nullable Station station) {
        if (station == null) return;
        for (Underwriting u : station.getUnderwritings()) {
            u.extras().fill(station);
            for (VisualAd ad : u.getVisualAds()) {
                // Runs after u.extras().fill(station) above; in the other order the ad would copy
                // whatever the campaign's extras held before this pass.
                ad.extras().fill(u);
                ad.extras().format = ad.getStyle();
                // For example, a width of 300 and a height of 250 give "300x250".
                ad.extras().size = ad.getWidth() + "x" + ad.getHeight();
            }
        }
    }

    /**
     * Both arguments must be non-null, since this overload has no null guard and would throw
     * NullPointerException.
     */
    public static void setupParentInfo(Station station, Segment segment) {
        segment.extras().stationId = station.getId();
        segment.extras().stationName = station.getName();
    }

    public static class SegmentExtra implements Serializable {
        private static final long serialVersionUID = 1L;

        public int stationId;
        public String stationName;

        public SegmentExtra() {
        }
    }

    public static class UnderwritingExtra implements Serializable {
        private static final long serialVersionUID = 1L;

        public int stationId;
        public String stationName;

        public void fill(Station station) {
            stationId = station.getId();
            stationName = station.getName();
        }
    }

    public static class VisualAdsExtra implements Serializable {
        private static final long serialVersionUID = 1L;

        public int stationId;
        public String stationName;
        public String underwritingId;
        public String underwritingName;
        public String format;
        public String size;
        /**
         * Every ad extra starts out marked as coming from an underwriting campaign, and fill
         * leaves this value as it is.
         */
        public String source = "Underwriting";

        public void fill(Underwriting underwriting) {
            stationId = underwriting.extras().stationId;
            stationName = underwriting.extras().stationName;
            underwritingId = String.valueOf(underwriting.getUnderwritingId());
            underwritingName = underwriting.getCampaignName();
        }
    }
}
