/*
 * Lays the time labels out side by side, each as wide as one half hour of the visual strip, so
 * that they line up with the tiles below.
 */
package com.calravel.pra.pbs.schedule.visual;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calravel.R;
import com.calravel.pra.pbs.schedule.BaseTimeSheetAdapter;
import com.calravel.pra.pbs.schedule.model.Listing;

import java.util.List;

/**
 * Time labels above the horizontal strip of program tiles; a half hour is one tile wide.
 */
public class TimeSheetAdapter extends BaseTimeSheetAdapter {

    public TimeSheetAdapter(ViewGroup parent, List<Listing> listings) {
        super(parent, listings);
    }

    @Override
    protected int getHalfHourSize(Context context) {
        final Resources res = context.getResources();
        // Margins on both sides count, so that labels advance in step with tiles and their
        // spacing; e.g. a 100 px tile with 8 px margins gives 116 px per label.
        return res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_size)
                + 2 * res.getDimensionPixelSize(R.dimen.pbs_visual_half_hour_margin);
    }

    @Override
    protected LinearLayout.LayoutParams createLayoutParams(int halfHourSize) {
        // Width is fixed and height wraps the text.
        return new LinearLayout.LayoutParams(halfHourSize, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
