/*
 * Maps a station-layout element with Simple XML and adds helpers: a fixed list of accepted layout
 * types, a predicate for the PBS grid layout, ordering by sort order, and parsing of the first PBS
 * channel id. DisplayStyle splits a display-style string into a RelativeSize and an AspectRatio.
 * AspectRatio then turns heights into widths and picks, from a collection, the items whose ratio
 * lies nearest its own. Variants of one section sort together because compareTo looks only at
 * sortOrder.
 */
package com.calravel.rbm.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "station-layout" xml node: one section of a station's live screen. The layout type names the
 * kind of section ("HTML", "RSS", "Playlist", "Schedule", "Underwriting", "PBS Schedule",
 * "Favorite"); a layout may come in several variants for screen sizes and orientations that share
 * one sort order.
 */
@Root(name = "station-layout", strict = false)
public class StationLayout implements Comparable<StationLayout>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * isValidLayoutType checks against this list with exact, case-sensitive matching.
     */
    private static final List<String> LAYOUT_TYPES = Arrays.asList(
            "HTML", "Underwriting", "Schedule", "Playlist", "PBS Schedule", "RSS", "Favorite");

    /**
     * Matches the layout holding the PBS program grid.
     */
    public static final Predicate<StationLayout> IS_GRID_SCHEDULE = new Predicate<StationLayout>() {
        @Override
        public boolean apply(StationLayout layout) {
            // Null-safe and case-sensitive, so a null layout or "pbs schedule" gives false.
            return layout != null && "PBS Schedule".equals(layout.getLayoutType());
        }
    };

    public enum AuthenticateMode {
        displayAuthenticated,
        displayUnAuthenticated
    }

    @Element(name = "layout-type", required = false)
    private String layoutType;
    @Element(name = "sort-order", required = false)
    private int sortOrder;
    @Element(name = "header-title", required = false)
    private String headerTitle;
    @Element(name = "display-style", required = false)
    private String displayStyle;
    @Element(name = "feed-url", required = false)
    private String feedUrl;
    @Element(name = "news-rivers", required = false)
    private boolean newsRivers;
    /**
     * Filled from the name of an enum constant; stays null when the element is absent.
     */
    @Element(name = "authenticate-mode", required = false)
    private AuthenticateMode authenticateMode;
    @Element(name = "selection", required = false)
    private String selection;
    @Element(name = "selection-quantity", required = false)
    private int selectionQuantity;
    @Element(name = "underwriting-id", required = false)
    private Integer underwritingId;
    @Element(name = "underwriting-ad-frequency", required = false)
    private Integer underwritingAdFrequency;
    @Element(name = "underwriting-ad-initial", required = false)
    private Integer underwritingAdInitial;
    @ElementList(name = "element-overlays", required = false)
    private List<ElementOverlay> elementOverlays = new ArrayList<>();
    @Element(name = "text-overlay-position", required = false)
    private String textOverlayPosition;
    @Element(name = "orientation", required = false)
    private String orientation;
    @Element(name = "screen-size", required = false)
    private String screenSize;
    @Element(name = "section-width", required = false)
    private int sectionWidth;
    @Element(name = "section-height", required = false)
    private Integer sectionHeight;
    @Element(name = "autoscroll-delay", required = false)
    private Integer autoscrollDelay;
    /**
     * Stays 1 when the element is absent, while the other int fields fall to 0.
     */
    @Element(name = "vertical-count", required = false)
    private int verticalCount = 1;
    @Element(name = "show-category-name", required = false)
    private boolean showCategoryName;
    @Element(name = "pbs-schedule-key", required = false)
    private String pbsScheduleKey;
    @Element(name = "pbs-channel-ids", required = false)
    private String pbsChannelIds;

    public static boolean isValidLayoutType(String layoutType) {
        // Null or a differently cased name such as "html" gives false.
        return LAYOUT_TYPES.contains(layoutType);
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public SlDisplayStyle getDisplayStyle() {
        // A new wrapper is built on every call from the stored raw string, which may be null.
        return new SlDisplayStyle(displayStyle);
    }

    public void setDisplayStyle(SlDisplayStyle displayStyle) {
        // Only the raw string is kept; passing null clears it.
        this.displayStyle = displayStyle == null ? null : displayStyle.getValue();
    }

    public boolean isFitWidth() {
        return getDisplayStyle().isFitWidth();
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public boolean isNewsRivers() {
        return newsRivers;
    }

    /**
     * Null when the layout is shown to everybody.
     */
    public AuthenticateMode getAuthenticateMode() {
        return authenticateMode;
    }

    public String getSelection() {
        return selection;
    }

    public int getSelectionQuantity() {
        return selectionQuantity;
    }

    public Integer getUnderwritingId() {
        return underwritingId;
    }

    public Integer getUnderwritingAdFrequency() {
        return underwritingAdFrequency;
    }

    public Integer getUnderwritingAdInitial() {
        return underwritingAdInitial;
    }

    public List<ElementOverlay> getElementOverlays() {
        return elementOverlays;
    }

    /**
     * The first thumbnail overlay, or NO_OVERLAY.
     */
    public ElementOverlay searchThumbnailOverlay() {
        // Guards a null list; the first overlay flagged as thumbnail in list order wins.
        if (elementOverlays != null) {
            for (ElementOverlay overlay : elementOverlays) {
                if (overlay.isTypeThumbnail()) return overlay;
            }
        }
        // Gives the NO_OVERLAY constant rather than null when nothing matches.
        return ElementOverlay.NO_OVERLAY;
    }

    public String getTextOverlayPosition() {
        return textOverlayPosition;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public int getSectionWidth() {
        return sectionWidth;
    }

    public Integer getSectionHeight() {
        return sectionHeight;
    }

    /**
     * Seconds between automatic scrolls; null or 0 means no auto scroll.
     */
    public Integer getAutoscrollDelay() {
        return autoscrollDelay;
    }

    public int getVerticalCount() {
        return verticalCount;
    }

    public boolean isShowCategoryName() {
        return showCategoryName;
    }

    public String getPbsScheduleKey() {
        return pbsScheduleKey;
    }

    /**
     * The first of the comma-separated PBS channel ids, or null.
     */
    public String getFirstParsedPbsChannelId() {
        if (pbsChannelIds == null) return null;
        // split(",") keeps the whole string when there is no comma, so " 12, 34" gives "12" and
        // "7" gives "7".
        String first = pbsChannelIds.split(",")[0].trim();
        // An empty first part, as in "" or ",5", yields null rather than an empty id.
        return first.isEmpty() ? null : first;
    }

    @Override
    public int compareTo(StationLayout another) {
        // Uses comparisons rather than subtraction, so extreme sort orders cannot overflow; equal
        // sort orders give 0, which keeps variants of one section side by side.
        return sortOrder < another.sortOrder ? -1 : (sortOrder == another.sortOrder ? 0 : 1);
    }

    /**
     * A display style value taken apart: size prefix (small, med, large) and shape (Box, Rect,
     * 4x3, 16x9, FitWidth).
     */
    public static class DisplayStyle {
        public final RelativeSize size;
        public final AspectRatio aspectRatio;

        DisplayStyle(RelativeSize size, AspectRatio aspectRatio) {
            this.size = size;
            this.aspectRatio = aspectRatio;
        }

        public static DisplayStyle parse(String value) {
            // Null is treated as empty, which parses to UNKNOWN size and UNKNOWN ratio.
            String rest = value == null ? "" : value;
            RelativeSize size = RelativeSize.UNKNOWN;
            // Prefixes are matched case-sensitively and then stripped; e.g. "medRect" gives MEDIUM
            // and leaves "Rect", and "small16x9" gives SMALL and leaves "16x9".
            if (rest.startsWith("small")) {
                size = RelativeSize.SMALL;
                rest = rest.substring("small".length());
            } else if (rest.startsWith("med")) {
                size = RelativeSize.MEDIUM;
                rest = rest.substring("med".length());
            } else if (rest.startsWith("large")) {
                size = RelativeSize.LARGE;
                rest = rest.substring("large".length());
            }
            AspectRatio ratio;
            // The remainder must match exactly; a value with no size prefix such as "FitWidth"
            // keeps size UNKNOWN but still gets RATIO_1x1.
            switch (rest) {
                case "Box":
                // FitWidth shares the square ratio with Box.
                case "FitWidth":
                    ratio = AspectRatio.RATIO_1x1;
                    break;
                case "Rect":
                    ratio = AspectRatio.RECT;
                    break;
                case "4x3":
                    ratio = AspectRatio.RATIO_4x3;
                    break;
                case "16x9":
                    ratio = AspectRatio.RATIO_16x9;
                    break;
                default:
                    ratio = AspectRatio.UNKNOWN;
            }
            return new DisplayStyle(size, ratio);
        }

        public enum RelativeSize {
            SMALL,
            MEDIUM,
            LARGE,
            UNKNOWN
        }

        /**
         * Width to height of a shape; RECT is a wide 2:1 banner.
         */
        public enum AspectRatio {
            RATIO_1x1(1f),
            RATIO_4x3(4f / 3f),
            RATIO_16x9(16f / 9f),
            RECT(2f),
            /**
             * NaN marks the missing ratio; applyToHeight throws on it and applyToHeightSafe passes
             * the height through.
             */
            UNKNOWN(Float.NaN);

            private final float value;

            AspectRatio(float value) {
                this.value = value;
            }

            public static float ratio(int width, int height) {
                // Float division, so a zero height gives infinity (NaN for 0/0) instead of
                // throwing.
                return (float) width / height;
            }

            /**
             * Width for the given height. Throws for UNKNOWN.
             */
            public int applyToHeight(int height) {
                if (this == UNKNOWN) throw new IllegalStateException("Unknown aspect ratio");
                // Rounded to the nearest int; e.g. height 90 with RATIO_16x9 gives 160, and 50
                // with RECT gives 100.
                return Math.round(height * value);
            }

            /**
             * Width for the given height; UNKNOWN keeps the height.
             */
            public float applyToHeightSafe(float height) {
                // E.g. 90f with RATIO_4x3 gives 120f.
                return this == UNKNOWN ? height : height * value;
            }

            /**
             * The items whose ratio is nearest to this one (all of them for UNKNOWN). Items
             * without a ratio are left out.
             */
            public <T> Collection<T> closestTo(Collection<T> items, Function<T, Float> ratioOf) {
                // A copy, so the caller's collection is never handed back as the result.
                if (this == UNKNOWN) return new ArrayList<>(items);
                List<T> result = new ArrayList<>();
                // Starts at infinity so the first item with a usable ratio always becomes the
                // best.
                float best = Float.POSITIVE_INFINITY;
                for (T item : items) {
                    Float r = ratioOf.apply(item);
                    if (r == null || r.isNaN()) continue;
                    float distance = Math.abs(r - value);
                    // A strictly closer item resets the result and an equal distance adds to it;
                    // e.g. for RATIO_4x3 (about 1.333) and ratios 1.0, 1.333, 1.333, 1.78, both
                    // 1.333 items are returned.
                    if (distance < best) {
                        best = distance;
                        result.clear();
                        result.add(item);
                    } else if (distance == best) {
                        result.add(item);
                    }
                }
                // Empty when no item has a usable ratio, including for an empty input.
                return result;
            }
        }
    }
}
