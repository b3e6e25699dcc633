/*
 * Shows a mixed list in which each Station entry becomes a two-line row and any other object
 * becomes a bold header built from String.valueOf. The runtime type of each entry decides its id,
 * view type, enabled state and layout, so these methods agree only while the list stays unchanged
 * between notifications. The two view types stop ListView from passing a recycled header view to a
 * station row or the other way round.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravel.rbm.data.Station;

import java.util.List;

/**
 * Station list of the station picker. Rows are either Station objects (display name with the
 * tagline below) or plain strings: the headers between groups (US states), shown bold and not
 * clickable. getItem returns the row object itself.
 */
public class BaseStationAdapter extends BaseAdapter {
    /**
     * View type numbers must lie in 0..getViewTypeCount()-1, so these two constants and the count
     * of 2 must change together.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_STATION = 1;

    protected final Context mContext;
    /**
     * The list is held by reference, so changes made by its owner show only after
     * notifyDataSetChanged.
     */
    protected final List<?> mItems;

    public BaseStationAdapter(Context context, List<?> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        final Object item = getItem(position);
        // Headers get -1 - position, so position 0 gives -1 and position 3 gives -4, and no two
        // headers share an id.
        return item instanceof Station ? ((Station) item).getId() : -1 - position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Station ? TYPE_STATION : TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row, which is how header rows
        // become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Station;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        if (item instanceof Station) {
            // Reusing convertView is sound because ListView only passes a view of the same view
            // type as this row.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            final Station station = (Station) item;
            ((TextView) view.findViewById(android.R.id.text1)).setText(station.getDisplayName());
            final TextView subtitle = view.findViewById(android.R.id.text2);
            subtitle.setText(station.getTagline());
            // The visibility is set on every bind because a recycled view may still be hidden from
            // an earlier station without a tagline.
            subtitle.setVisibility(station.getTagline() == null || station.getTagline().isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }

        // The cast relies on the root of simple_list_item_1 being a TextView.
        final TextView header = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        // String.valueOf turns a null entry into the text "null" instead of throwing.
        header.setText(String.valueOf(item));
        return header;
    }
}
