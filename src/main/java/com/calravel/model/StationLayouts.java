/*
 * Chooses which station layout variant to show on the current device, and derives an analytics
 * name and a thumbnail image URL for a layout. selectForConfiguration groups the layouts by the
 * pair of sort order and layout type. GetBetterLayoutFunction then reduces each group to one
 * layout. It uses the screen size string and orientation fixed at construction, and for HTML
 * layouts the display width in pixels. The thumbnail path resolves the image through the thumbnail
 * overlay. It then either returns that image as is or asks Resizer for a resized URL, with a
 * justification that is the reverse of the text overlay position.
 */
package com.calravel.model;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.func.Seq;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.ElementOverlay;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.Resizer;

import java.util.Collection;
import java.util.List;

public final class StationLayouts {

    /**
     * Layouts with equal sort order and equal type fall in one group, and each group yields
     * exactly one layout. Screen size and orientation are read once per call, not once per group.
     */
    public static List<StationLayout> selectForConfiguration(List<StationLayout> layouts, Context androidCtx) {
        Function<StationLayout, Pair<Integer, String>> groupingFn = new Function<StationLayout, Pair<Integer, String>>() {

            @Override
            public Pair<Integer, String> apply(StationLayout item) {
                return Pair.create(item.getSortOrder(), item.getLayoutType());
            }

        };
        return Seq.from(layouts).groupBy(groupingFn).mapOnValues(new GetBetterLayoutFunction(ScreenSize.getAsString(), androidCtx.getResources().getConfiguration().orientation)).toList();
    }

    /**
     * The header title is used when it is not empty. Otherwise the name is built from type and
     * sort order, so a Playlist layout with sort order 3 becomes "Playlist_3".
     */
    public static String getNameForAnalytic(StationLayout item) {
        String name = item.getHeaderTitle();
        if(LangUtils.isNotEmpty(name)){
            return name;
        }
        return String.format("%s_%d", item.getLayoutType(), item.getSortOrder());
    }

    /**
     * The overlay resolves the image argument. The label is the overlay value, unless that value
     * equals the resolved image, in which case the label is empty. News-river layouts and
     * fit-width styles get the resolved image unchanged. All other styles get a resized URL built
     * from the style's width and height, the text percentage from resources and the justification.
     */
    public static String resolveThumbnailUrl(StationLayout item, String imageArg) {
        ElementOverlay overlay = item.searchThumbnailOverlay();
        imageArg = overlay.resolve(imageArg);
        String label = Objects.equal(imageArg, overlay.value) ? "" : overlay.value;
        final int textPlacementPct = App.ctx().getResources().getInteger(R.integer.textBelowPercentage);
        if(item.isNewsRivers()) return imageArg;

        if(item.getDisplayStyle().isFitWidth()) {
            return imageArg;
        }
        else {
            return Resizer.getResizedImageUrl(item.getDisplayStyle().getImageWidth(),
                    item.getDisplayStyle().getImageHeight(), textPlacementPct, getImageJustify(item), imageArg, label);
        }
    }

    private static Resizer.ImageJustify getImageJustify(StationLayout item){
        String textOverlayPosition = item.getTextOverlayPosition();
        // parses the display style; the result is not used
        StationLayout.DisplayStyle.parse(item.getDisplayStyle().getValue()).aspectRatio.ordinal();
        // The image is justified away from the text, so "top" gives BOTTOM, "bottom" gives TOP and
        // anything else gives NONE. A null position throws NullPointerException from the string
        // switch.
        switch(textOverlayPosition) {
            case "top": return Resizer.ImageJustify.BOTTOM;
            case "bottom": return Resizer.ImageJustify.TOP;
            default: return Resizer.ImageJustify.NONE;
        }
    }

    /**
     * The landscape and portrait flags are computed once. For any other orientation value both
     * flags are false, so isMatchOrientation then never matches.
     */
    public static class GetBetterLayoutFunction implements Function<Seq<StationLayout>, StationLayout> {
        private final String mScrSize;
        private final int mScrOrientation;
        private final boolean mScrInLandscape;
        private final boolean mScrInPortrait;

        GetBetterLayoutFunction(String scrSize, int scrOrientation) {
            mScrSize = scrSize;
            mScrOrientation = scrOrientation;
            mScrInLandscape = mScrOrientation == Configuration.ORIENTATION_LANDSCAPE;
            mScrInPortrait = mScrOrientation == Configuration.ORIENTATION_PORTRAIT;
        }

        public StationLayout apply(Seq<StationLayout> layoutByTypeSeq) {
            Collection<StationLayout> layoutByTypeItems = layoutByTypeSeq.asCollection();
            // The first item of the group is the fallback result, so the group must not be empty
            // or next() throws.
            StationLayout bestStationLayoutItem = layoutByTypeItems.iterator().next();
            String layoutType = bestStationLayoutItem.getLayoutType();
            boolean forHTML = layoutType.equalsIgnoreCase("HTML");
            boolean isPlaylist = layoutType.equalsIgnoreCase("Playlist");
            if(layoutByTypeItems.size() == 1) {
                // a single candidate is taken as is
            } else {
                if(forHTML) {
                    StationLayout byWidth = findByWidth(layoutByTypeItems);

                    if(byWidth != null) return byWidth;
                } else {
                    // The first layout in iteration order that matches wins. Playlist layouts that
                    // carry an orientation are matched by orientation. All others, including
                    // playlists without one, are matched by a case-insensitive screen size string.
                    for(StationLayout layout : layoutByTypeItems) {
                        if(isPlaylist && layout.getOrientation() != null) {
                            if(isMatchOrientation(layout)) {
                                return layout;
                            }
                        } else {
                            if(mScrSize.equalsIgnoreCase(layout.getScreenSize())) {
                                return layout;
                            }
                        }
                    }
                }
            }

            return bestStationLayoutItem;
        }

        /**
         * The first pass considers only layouts whose orientation matches the screen. If none
         * match, a second pass considers all layouts. Each pass keeps the section width nearest
         * the screen width. With a 1080-pixel screen, widths 720 and 1200 differ by 360 and 120,
         * so 1200 wins. The result is null only for an empty collection.
         */
        public StationLayout findByWidth(Collection<StationLayout> arg) {
            int sreenWidth = Ctx.res().getDisplayMetrics().widthPixels;
            StationLayout closest = null;
            for(StationLayout i : arg) {
                if(i.getOrientation() != null && isMatchOrientation(i)) {
                    closest = closest(closest, i, sreenWidth);
                }
            }
            if(closest == null) {
                for(StationLayout i : arg) {
                    closest = closest(closest, i, sreenWidth);
                }
            }
            return closest;
        }

        /**
         * A null argument seeds the reduction. On a tie the first argument is kept, because only a
         * strictly larger distance switches to b.
         */
        private StationLayout closest(StationLayout a, StationLayout b, int screenWidth) {
            if(a == null) return b;
            if(b == null) return a;

            return Math.abs(a.getSectionWidth() - screenWidth) > Math.abs(b.getSectionWidth() - screenWidth)
                    ? b : a;
        }

        public boolean isMatchOrientation(StationLayout i) {
            // Throws when the layout has no orientation; callers check for null first.
            boolean isMatchOrientationLandscape = mScrInLandscape && i.getOrientation().equalsIgnoreCase("Landscape");
            boolean isMatchOrientationPortrait = mScrInPortrait && i.getOrientation().equalsIgnoreCase("Portrait");

            return isMatchOrientationLandscape || isMatchOrientationPortrait;
        }

    }

}
