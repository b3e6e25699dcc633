/*
 * Builds the cells of a visual program sheet by overriding the hooks of BaseProgramSheetAdapter.
 * These hooks give the pixel width of a half hour and a minimized, full or empty cell of a given
 * width. Each cell is inflated from its own layout against the parent without being attached, then
 * forced to the requested width. Full cells show the title, a description and a row of
 * program-logo thumbnails sized by the listing's length.
 */
package com.calravel.pra.pbs.schedule.visual;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.schedule.BaseProgramSheetAdapter;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.utils.Resizer;

import java.util.List;

public class ProgramSheetAdapter extends BaseProgramSheetAdapter {
    /**
     * Image options shared by every thumbnail. Loaded logos are cached in memory and on disk, and
     * a missing url or a failed load shows the no-image drawable.
     */
    private final DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().
            cacheInMemory(true).cacheOnDisk(true).
            showImageForEmptyUri(R.drawable.pbs_no_image_available).showImageOnFail(R.drawable.pbs_no_image_available).
            build();

    public ProgramSheetAdapter(ViewGroup parent, String from, String to, List<Listing> items) {
        super(parent, from, to, items);
    }

    @Override
    protected int getHalfHourSize() {
        final Resources res = getContext().getResources();

        final int picWidth = res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_size);
        final int picMargin = res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_margin);

        // One half hour spans a thumbnail plus its margin on both sides. For example, a 100 px
        // picture with 8 px margins gives 100 + 2*8 = 116 px.
        return picWidth + 2 * picMargin;
    }

    @Override
    protected View getMinimizedView(Listing item, int width, int index) {
        // Inflating against the parent with attachToRoot false gives the root layout params of the
        // parent's type without adding it, so getLayoutParams is not null below.
        final View view = getLayoutInflater().inflate(R.layout.pbs_visual_program_sheet_item_minimized, getParent(), false);
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    protected View getFullView(Listing item, int width, int index) {
        final View view = getLayoutInflater().inflate(R.layout.pbs_visual_program_sheet_item, getParent(), false);

        final TextView visualTitle = (TextView) view.findViewById(R.id.visual_title);
        visualTitle.setText(item.title);

        final TextView visualDescription = (TextView) view.findViewById(R.id.visual_description);
        // The episode description wins when it is non-empty; otherwise the general description is
        // shown.
        visualDescription.setText(!TextUtils.isEmpty(item.episode_description) ? item.episode_description : item.description);

        final LinearLayout visualImagesLayout = (LinearLayout) view.findViewById(R.id.visual_images);

        final Resources res = getContext().getResources();

        // One thumbnail per whole half hour, with at least one. Integer division gives 90 min ->
        // 3, 45 min -> 1, and anything under 30 (0 included) -> 1.
        final int imagesCount = item.minutes < 30 ? 1 : item.minutes / 30;
        final int picWidth = res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_size);
        final int picHeight = res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_height);

        for (int i = 0; i < imagesCount; i++) {
            final ImageView imageViewP = (ImageView) getLayoutInflater().inflate(R.layout.pbs_visual_image, visualImagesLayout, false);

            // Every thumbnail of a cell gets the same url. A null program or an empty logo leaves
            // the url null, so the loader shows the no-image drawable.
            final String programLogo = item.program != null ? item.program.getProgramLogo() : null;
            // The resizer url asks for the logo at the thumbnail's width and height, matching the
            // dimensions used for the half-hour size.
            final String url = LangUtils.isNotEmpty(programLogo)
                    ? Resizer.createResizerUri(picWidth, picHeight, programLogo)
                    : null;
            ImageLoader.getInstance().displayImage(url, imageViewP, mDisplayImageOptions);
            visualImagesLayout.addView(imageViewP);
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    protected View getEmptyView(int width) {
        // An empty cell fills a stretch of the sheet that has no listing, at the width the caller
        // passes.
        final View view = getLayoutInflater().inflate(R.layout.pbs_program_sheet_item_empty, getParent(), false);
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        return view;
    }
}
