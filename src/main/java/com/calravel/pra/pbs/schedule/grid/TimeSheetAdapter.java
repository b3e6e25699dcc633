package com.calravel.pra.pbs.schedule.grid;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calravel.pra.pbs.schedule.BaseTimeSheetAdapter;
import com.calravel.pra.pbs.schedule.model.Listing;

import java.util.List;

/**
 * Time labels down the side of the day grid; a half hour is as tall as in the program column.
 */
class TimeSheetAdapter extends BaseTimeSheetAdapter {

    TimeSheetAdapter(ViewGroup parent, List<Listing> listings) {
        super(parent, listings);
    }

    @Override
    protected int getHalfHourSize(Context context) {
        return ProgramSheetAdapter.halfHourSize(context);
    }

    @Override
    protected LinearLayout.LayoutParams createLayoutParams(int halfHourSize) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, halfHourSize);
    }
}
