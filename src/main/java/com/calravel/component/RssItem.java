/*
 * Builds one tile of a station layout list: a card with thumbnail, title, category text, play and
 * stream icons and an optional translucent overlay, sized from the layout's display style.
 * Construction inflates the item layout and caches its child views and the title and icon layout
 * params. It then styles the title from resources, shows or hides the overlay, and finally sizes
 * the tile and places the title and icons by the text overlay position. The static resolve methods
 * turn a display style value into a pixel height and width, or the space a whole tile plus its
 * spacing needs, so callers can size containers without building a view.
 */
package com.calravel.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.util.Ui;
import com.calravel.rbm.data.SlDisplayStyle;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.FontUtils;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

public class RssItem extends LinearLayout {

    TextView categoryTextView;
    TextView titleTextView;
    ImageView playIconImageView;
    ImageView streamIconImageView;
    ImageView thumbnailView;
    ImageView overlayImageView;

    StationLayout stationLayout;
    /**
     * Number of tiles sharing the screen width; it is only read as a divisor for FitWidth styles,
     * so it must be nonzero there.
     */
    int count;

    /**
     * Taken from the inflated children in init and given extra rules in setupLayout; only the
     * title params are set back on their view afterwards.
     */
    protected RelativeLayout.LayoutParams titleLayoutParams;
    protected RelativeLayout.LayoutParams playIconLayoutParams;
    protected RelativeLayout.LayoutParams streamIconLayoutParams;

    public static RssItem create(Context context, StationLayout stationLayout, int count) {
        return new RssItem(context, stationLayout, count);
    }

    protected RssItem(Context context, StationLayout stationLayout, int count) {
        super(context);
        this.stationLayout = stationLayout;
        this.count = count;
        // The fields are assigned before init because setupOverlayImage and setupLayout read
        // stationLayout and count.
        init(context, null, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(context, R.layout.item_rss_box, this);

        categoryTextView = (TextView) findViewById(R.id.categoryTextView);
        titleTextView = (TextView) findViewById(R.id.title);
        playIconImageView = (ImageView) findViewById(R.id.playIconImageView);
        streamIconImageView = (ImageView) findViewById(R.id.streamIconImageView);
        thumbnailView = (ImageView) findViewById(R.id.thumbImageView);
        overlayImageView = (ImageView) findViewById(R.id.overlayImageView);

        // The casts require the title and both icons to sit directly inside a RelativeLayout in
        // item_rss_box, since only RelativeLayout params accept the position rules added in
        // setupLayout.
        titleLayoutParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
        playIconLayoutParams = (RelativeLayout.LayoutParams) playIconImageView.getLayoutParams();
        streamIconLayoutParams = (RelativeLayout.LayoutParams) streamIconImageView.getLayoutParams();

        // setupLayout runs last because it can hide the title and resize the tile after the title
        // styling is in place.
        setupTitle();
        setupOverlayImage();
        setupLayout();
    }

    private void setupTitle() {
        Resources res = getContext().getResources();
        TypedValue value = new TypedValue();

        // One TypedValue is reused for each lookup; getFloat reads the value's raw data as a
        // float, so these entries must be float-typed resources rather than dimensions with units.
        res.getValue(R.dimen.stationLayoutSegmentTitleShadowRadius, value, true);
        float shadowRadius = value.getFloat();

        res.getValue(R.dimen.stationLayoutSegmentTitleShadowX, value, true);
        float shadowX = value.getFloat();

        res.getValue(R.dimen.stationLayoutSegmentTitleShadowY, value, true);
        float shadowY = value.getFloat();

        int shadowColor = res.getColor(R.color.station_layout_title_text_shadow);

        titleTextView.setShadowLayer(shadowRadius,  shadowX,  shadowY,  shadowColor);

        boolean centerText = res.getBoolean(R.bool.stationLayoutSegmentTextCenter);
        if (centerText) 
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        else 
            titleTextView.setGravity(Gravity.LEFT);

        // An empty font name keeps the TextView's default typeface.
        String title_font = res.getString(R.string.stationLayoutSegmentTitleFont);
        if (title_font.length() > 0)
            titleTextView.setTypeface(FontUtils.fontTypeface(getContext(), title_font));
    }

    private void setupOverlayImage() {
        Resources res = getContext().getResources();
        boolean show = res.getBoolean(R.bool.showTransparentOverlay);
        // The overlay is hidden when the resource flag is off or the text position is "none" in
        // any letter case; every other position shows it.
        if (!show || stationLayout.getTextOverlayPosition().equalsIgnoreCase("none")) {
            overlayImageView.setVisibility(View.GONE);
        } else {
            overlayImageView.setVisibility(View.VISIBLE);
        }
    }

    protected void setupLayout() {

        SlDisplayStyle displayStyle= stationLayout.getDisplayStyle();

        // The resolved float sizes are truncated to whole pixels, so a height of 120.7 becomes
        // 120.
        Size size = new Size((int)resolveWidth(displayStyle), (int)resolveHeight(displayStyle));

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.parentView);
        LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) layout.getLayoutParams();
        // parentView is a direct child of this LinearLayout, so its params are LinearLayout
        // params.
        layoutParams.width = size.width;
        layoutParams.height = size.height;

        // FitWidth styles keep the box height but split the screen width by count, less 10dp of
        // spacing: with a 1080 px screen, count 3 and density 3, the width is 1080 / 3 - 30 = 330.
        // The division is integer division.
        if (stationLayout.getDisplayStyle().getValue().endsWith("FitWidth")) {
            int listPadding = Ui.dp2px(getContext(), 10.0F);
            layoutParams.width = getContext().getResources().getDisplayMetrics().widthPixels / count - listPadding;
        }
        layout.setLayoutParams(layoutParams);

        // In the smallRect style the title takes half the tile width.
        if (stationLayout.getDisplayStyle().getValue().equals("smallRect")) {
            titleLayoutParams.width = size.width/2;
        }

        // "top" pins the title to the top with the play icon below it and the stream icon bottom
        // right; "bottom" mirrors that; "none" hides the title. Any other value adds no rules and
        // leaves the XML positions.
        if (stationLayout.getTextOverlayPosition().equalsIgnoreCase("top")) {
            playIconLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);
            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (stationLayout.getTextOverlayPosition().equalsIgnoreCase("bottom")) {
            playIconLayoutParams.addRule(RelativeLayout.ABOVE, R.id.title);
            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (stationLayout.getTextOverlayPosition().equalsIgnoreCase("none")) {

            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleTextView.setVisibility(View.GONE);
        }

        // The thumbnail fills the whole tile and crops any part of an image whose shape differs
        // from the tile's.
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Setting the params again makes the new rules and any width change take effect for the
        // title.
        titleTextView.setLayoutParams(titleLayoutParams);
    }

 
    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getCategoryTextView() {
        return categoryTextView;
    }

    public ImageView getPlayIconImageView() {
        return playIconImageView;
    }

    public ImageView getThumbnailImageView() {
        return thumbnailView;
    }

    public ImageView getStreamIconImageView() {
        return streamIconImageView;
    }

    public ImageView getOverlayImageView() {
        return overlayImageView;
    }

    /**
     * The width is derived from the resolved height using the aspect ratio of the style's
     * underlying display style, so an unknown style value passes a height of 0 into it.
     */
    public static float resolveWidth(SlDisplayStyle displayStyle) {
        return displayStyle.getDisplayStyle().aspectRatio.applyToHeightSafe(resolveHeight(displayStyle));
    }

    /**
     * Uses the app-wide resources from Ctx rather than a view's context, which lets callers size
     * tiles before any view exists. getDimension returns pixels. The FitWidth styles reuse the box
     * sizes for their height. An unrecognised value gives 0.
     */
    public static float resolveHeight(SlDisplayStyle displayStyle) {
        final Resources res = Ctx.res();
        switch (displayStyle.getValue()) {
            case "smallBox": return res.getDimension(R.dimen.small_box_size);
            case "medBox": return res.getDimension(R.dimen.medium_box_size);
            case "largeBox": return res.getDimension(R.dimen.big_box_size);

            case "smallRect": return res.getDimension(R.dimen.small_rect_height);
            case "medRect": return res.getDimension(R.dimen.medium_rect_height);
            case "largeRect": return res.getDimension(R.dimen.big_rect_height);

            case "small4x3": return res.getDimension(R.dimen.small_4x3_height);
            case "med4x3": return res.getDimension(R.dimen.medium_4x3_height);
            case "large4x3": return res.getDimension(R.dimen.big_4x3_height);

            case "smallFitWidth": return res.getDimension(R.dimen.small_box_size);
            case "medFitWidth": return res.getDimension(R.dimen.medium_box_size);
            case "largeFitWidth": return res.getDimension(R.dimen.big_box_size);

            case "small16x9": return res.getDimension(R.dimen.small_16x9_height);
            case "med16x9": return res.getDimension(R.dimen.medium_16x9_height);
            case "large16x9": return res.getDimension(R.dimen.big_16x9_height);

            default: return 0;
        }
    }

    /**
     * Adds a constant 5 to the pixel width as spacing after each tile; unlike the extra height,
     * this value is not passed through dp2px.
     */
    public static float resolveLayoutWidth(StationLayout stationLayout) {
        final float mCategoryListRightMargin = 5;
        return resolveWidth(stationLayout.getDisplayStyle()) + mCategoryListRightMargin;
    }

    /**
     * Reserves 30dp below the tile when the category name is shown and 10dp otherwise; at density
     * 2 that adds 60 px or 20 px to the tile height.
     */
    public static float resolveLayoutHeight(StationLayout stationLayout) {
        final int categoryTextInfoHeight = stationLayout.isShowCategoryName() ? 30 : 10;
        return resolveHeight(stationLayout.getDisplayStyle()) + UiUtils.dp2px(categoryTextInfoHeight);
    }
}
