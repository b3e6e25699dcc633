/*
 * Gives BaseProgramSheetAdapter the grid's row views, each at the pixel height the base class
 * passes in. Empty gaps become filler rows, full rows show a bold one-line title over the
 * description, and minimized rows show the title only. The half-hour size is exposed statically so
 * the grid's time column is laid out on the same scale as these rows.
 */
package com.calravel.pra.pbs.schedule.grid;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.pbs.schedule.BaseProgramSheetAdapter;
import com.calravel.pra.pbs.schedule.model.Listing;

import java.util.List;

/**
 * The day grid's column of programs: rows whose heights follow their durations, striped even and
 * odd, each with the title and the episode (or program) description.
 */
class ProgramSheetAdapter extends BaseProgramSheetAdapter {

    /**
     * One half hour of program time is 64 dp tall; the grid's time labels read it through
     * halfHourSize, so changing it moves both columns together.
     */
    private static final int HALF_HOUR_DP = 64;
    private static final int PADDING_DP = 4;

    ProgramSheetAdapter(LinearLayout parent, String scheduleCallSign, String channelId, List<Listing> programs) {
        super(parent, scheduleCallSign, channelId, programs);
    }

    /**
     * Static so the time column can size its labels without an instance of this adapter.
     */
    static int halfHourSize(Context context) {
        return Ui.dp2px(context, HALF_HOUR_DP);
    }

    @Override
    protected int getHalfHourSize() {
        return halfHourSize(getContext());
    }

    @Override
    protected View getEmptyView(int height) {
        final View view = getLayoutInflater().inflate(R.layout.pbs_program_sheet_item_empty, getParent(), false);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    @Override
    protected View getFullView(Listing program, int height, int index) {
        final LinearLayout row = createRow(height, index);
        row.addView(createText(program.title, 1, true));
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the program
        // description.
        final String description = !TextUtils.isEmpty(program.episode_description) ? program.episode_description : program.description;
        // No practical line limit: the row's fixed height, not the line count, bounds how much
        // description shows.
        final TextView descriptionView = createText(description, Integer.MAX_VALUE, false);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(descriptionView);
        return row;
    }

    @Override
    protected View getMinimizedView(Listing program, int height, int index) {
        final LinearLayout row = createRow(height, index);
        row.addView(createText(program.title, 1, true));
        return row;
    }

    private LinearLayout createRow(int height, int index) {
        final Context context = getContext();
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // Padding on the top and sides only, so text can run to the bottom edge of short rows.
        final int padding = Ui.dp2px(context, PADDING_DP);
        row.setPadding(padding, padding, padding, 0);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Index parity picks the stripe: index 0 gets the even colour, 1 the odd, 2 the even
        // again.
        row.setBackgroundColor(context.getResources().getColor(
                index % 2 == 0 ? R.color.pbs_grid_even_list_item : R.color.pbs_grid_odd_list_item));
        return row;
    }

    private TextView createText(String text, int maxLines, boolean bold) {
        final TextView view = new TextView(getContext());
        view.setText(text);
        view.setMaxLines(maxLines);
        if (bold) {
            // Passing the current typeface keeps its family and only adds bold.
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        return view;
    }
}
