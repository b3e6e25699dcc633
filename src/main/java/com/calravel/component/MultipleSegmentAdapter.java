/*
 * Renders a mixed list in which Segment items get a full segment row and any other object gets a
 * title-only row. Both kinds share one row layout and reuse SingleSegmentAdapter's holder and bind
 * logic.
 */
package com.calravel.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.rbm.data.Segment;

import java.util.List;

public class MultipleSegmentAdapter extends ArrayAdapter<Object> {
    private final LayoutInflater inflater;

    public MultipleSegmentAdapter(final Context context, final int rowViewResourceId, final List<Object> objects) {
        super(context, rowViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View rowView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.multiple_segment_item, parent, false);
        } else {
            rowView = convertView;
        }
        // The holder is taken from the row on every call, whether the row was just inflated or
        // recycled.
        final SingleSegmentAdapter.Holder holder = SingleSegmentAdapter.Holder.from(rowView);

        final Object item = getItem(position);
        if (item instanceof Segment) {
            SingleSegmentAdapter.bindData(holder, (Segment) item);
            Ui.setVisibility(holder.descriptionView, true);
        } else {
            holder.titleView.setText(item == null ? "" : item.toString());
            Ui.setVisibility(holder.descriptionView, false);
        }
        return rowView;
    }
}
