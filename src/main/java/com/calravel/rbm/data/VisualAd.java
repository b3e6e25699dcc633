/*
 * Maps a visual-ad element and ties its style string to the Type and Size enums. A Style pairs a
 * type prefix with an optional size suffix and tests ads against it, which is how Underwriting
 * chooses ads. An ad can also become a list entry through toSegmentShortInfo, carrying its lazily
 * created extras.
 */
package com.calravel.rbm.data;

import com.calravel.rbm.data.extra.ExtrasService;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "visual-ad" xml node: one picture (or HTML page) of a sponsor campaign. Its style is a type
 * and a size, e.g. "BannerSmall" or "FullMedium"; "RSSThumbnail" ads are mixed into feed lists.
 */
@Root(name = "visual-ad", strict = false)
public class VisualAd implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        BANNER("Banner"),
        FULL("Full");

        final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }
    }

    public enum Size {
        SMALL("Small"),
        MEDIUM("Medium"),
        LARGE("Large"),
        XLARGE("XLarge");

        final String suffix;

        Size(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Case-insensitive; null for an unknown name.
         */
        public static Size parse(String name) {
            for (Size size : values()) {
                // Whole-name match ignoring case, so "xlarge" gives XLARGE and "Large" never
                // matches XLARGE.
                if (size.suffix.equalsIgnoreCase(name)) return size;
            }
            return null;
        }
    }

    public static class Style {
        public final Type type;
        public final Size size;

        public Style(Type type, Size size) {
            this.type = type;
            this.size = size;
        }

        boolean matchesType(VisualAd ad) {
            // The prefix test is case-sensitive, and an ad without a style never matches; e.g.
            // BANNER matches "BannerSmall" but not "bannerSmall".
            return ad.style != null && ad.style.startsWith(type.prefix);
        }

        boolean matches(VisualAd ad) {
            // Needs a size and the case-sensitive type prefix, then the whole style must equal
            // prefix plus suffix ignoring case; FULL with MEDIUM accepts "FullMEDIUM" but not
            // "FullMediumWide".
            return size != null && matchesType(ad) && ad.style.equalsIgnoreCase(type.prefix + size.suffix);
        }
    }

    /**
     * A list entry that shows this ad: id 0, the picture as image and the click URL as summary.
     */
    public static class AdShortInfo extends Segment.ShortInfo {
        private final ExtrasService.VisualAdsExtra extra;

        AdShortInfo(VisualAd ad) {
            super(0, "", ad.getVisualUrl(), false, false, null, false, ad.getClickUrl(), null, null);
            // Shares the ad's extras object, creating it if needed, so state set through either
            // one is seen by both.
            extra = ad.extras();
        }

        public ExtrasService.VisualAdsExtra getExtra() {
            return extra;
        }
    }

    @Element(name = "style", required = false)
    private String style;
    @Element(name = "width", required = false)
    private int width;
    @Element(name = "height", required = false)
    private int height;
    @Element(name = "visual-url", required = false)
    private String visualUrl;
    @Element(name = "click-url", required = false)
    private String clickUrl;
    @Element(name = "raw-html", required = false)
    private String rawHtml;

    /**
     * Not mapped from XML; extras() fills it on first use.
     */
    private ExtrasService.VisualAdsExtra extras;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getRawHtml() {
        return rawHtml;
    }

    public void setRawHtml(String rawHtml) {
        this.rawHtml = rawHtml;
    }

    public boolean isFull() {
        // Case-sensitive like Style.matchesType, so "fullSmall" is not full.
        return style != null && style.startsWith(Type.FULL.prefix);
    }

    public ExtrasService.VisualAdsExtra extras() {
        if (extras == null) {
            extras = new ExtrasService.VisualAdsExtra();
        }
        return extras;
    }

    public Segment.ShortInfo toSegmentShortInfo() {
        // A new entry per call, but every entry of one ad shares that ad's extras.
        return new AdShortInfo(this);
    }
}
