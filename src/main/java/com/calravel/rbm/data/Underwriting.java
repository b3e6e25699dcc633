/*
 * Maps an underwriting element and answers which media a campaign carries: any visual ad, a full
 * one, an audio preroll or a video preroll. Ads are chosen by style either as a case-insensitive
 * list or, in pickTheBestAdSize, as a single best fit for a view. The extras object is not mapped
 * from XML; it is created on first request and then reused.
 */
package com.calravel.rbm.data;

import android.content.res.Configuration;

import com.calravel.rbm.data.extra.ExtrasService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "underwriting" xml node: a sponsor campaign of a station, with its visual ads, an optional audio
 * preroll (preroll-url) and an optional video preroll (played from the full visual ad).
 */
@Root(name = "underwriting", strict = false)
public class Underwriting implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "underwriting-id", required = false)
    private int underwritingId;
    @Element(name = "campaign-name", required = false)
    private String campaignName;
    @Element(name = "active", required = false)
    private boolean active;
    @Element(name = "display-duration", required = false)
    private int displayDuration;
    @Element(name = "preroll-url", required = false)
    private String prerollUrl;
    @Element(name = "video-preroll", required = false)
    private boolean videoPreroll;
    @Element(name = "skippable", required = false)
    private boolean skippable;
    @ElementList(name = "visual-ads", required = false)
    private List<VisualAd> visualAds = new ArrayList<>();

    /**
     * Has no annotation, so parsing leaves it null until extras() creates it.
     */
    private ExtrasService.UnderwritingExtra extras;

    public int getUnderwritingId() {
        return underwritingId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Seconds a full-screen ad stays up.
     */
    public int getDisplayDuration() {
        return displayDuration;
    }

    public void setDisplayDuration(int displayDuration) {
        this.displayDuration = displayDuration;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public List<VisualAd> getVisualAds() {
        return visualAds;
    }

    public void setVisualAds(List<VisualAd> visualAds) {
        this.visualAds = visualAds;
    }

    public boolean hasAnyVisualAd() {
        return visualAds != null && !visualAds.isEmpty();
    }

    public boolean hasFullVisualAd() {
        if (visualAds != null) {
            for (VisualAd ad : visualAds) {
                if (ad.isFull()) return true;
            }
        }
        return false;
    }

    public boolean hasAudioPreroll() {
        return prerollUrl != null && !prerollUrl.isEmpty();
    }

    public boolean hasVideoPreroll() {
        // Needs both the video-preroll flag and at least one ad whose style starts with "Full".
        return videoPreroll && hasFullVisualAd();
    }

    public Collection<VisualAd> findVisualAdsByStyle(String style) {
        List<VisualAd> result = new ArrayList<>();
        if (visualAds != null) {
            for (VisualAd ad : visualAds) {
                // The style argument must be non-null whenever there are ads; ads without a style
                // never match.
                if (style.equalsIgnoreCase(ad.getStyle())) result.add(ad);
            }
        }
        return result;
    }

    /**
     * The ad of the style's type that suits the view: its size class first, then the one whose
     * shape is nearest the view's (or, with no view size yet, whose shape follows the
     * orientation). Null when the campaign has no ad of that type.
     */
    public VisualAd pickTheBestAdSize(VisualAd.Style style, int orientation, int width, int height) {
        List<VisualAd> ofType = new ArrayList<>();
        List<VisualAd> ofStyle = new ArrayList<>();
        if (visualAds != null) {
            for (VisualAd ad : visualAds) {
                if (style.matchesType(ad)) ofType.add(ad);
                if (style.matches(ad)) ofStyle.add(ad);
            }
        }
        // Falls back to every ad of the type when none has the exact style, which includes a style
        // with a null size.
        List<VisualAd> candidates = ofStyle.isEmpty() ? ofType : ofStyle;
        if (candidates.isEmpty()) return null;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // With a 320x50 view, wanted is 6.4; a 320x50 ad then scores 0 and a 300x250 ad about 5.2,
        // so the first wins.
        float wanted = width > 0 && height > 0 ? (float) width / height : Float.NaN;
        VisualAd best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (VisualAd ad : candidates) {
            float distance;
            if (ad.getWidth() <= 0 || ad.getHeight() <= 0) {
                // Ads without valid dimensions get the largest score, so they are picked only when
                // first and nothing later scores lower.
                distance = Float.MAX_VALUE;
            } else if (!Float.isNaN(wanted)) {
                distance = Math.abs((float) ad.getWidth() / ad.getHeight() - wanted);
            } else {
                // Without a view size, an ad scores 0 when its wide-or-square shape agrees with
                // landscape, else 1; e.g. in landscape a 300x250 ad scores 0 and a 250x300 ad
                // scores 1.
                distance = (ad.getWidth() >= ad.getHeight()) == landscape ? 0 : 1;
            }
            // Strict less-than keeps the earliest ad on ties.
            if (best == null || distance < bestDistance) {
                best = ad;
                bestDistance = distance;
            }
        }
        return best;
    }

    public ExtrasService.UnderwritingExtra extras() {
        // Created on the first call and reused afterwards.
        if (extras == null) {
            extras = new ExtrasService.UnderwritingExtra();
        }
        return extras;
    }
}
