package com.calravel.component;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravel.rbm.data.Station;

import java.util.List;

/**
 * Rows of the station list that can be reordered by dragging (DragAndDropListView) and selected
 * for deletion. Each row is the first of the given layouts with the station's name in the first of
 * the given text views; a selected row is shown activated. The adapter works on the list it is
 * given, so a drop reorders that list itself.
 */
public class DragAndDropAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final int[] mLayouts;
    private final int[] mTextIds;
    private final List<Station> mStations;
    private SparseBooleanArray mSelectedIds = new SparseBooleanArray();

    public DragAndDropAdapter(Context context, int[] layouts, int[] textIds, List<Station> stations) {
        mInflater = LayoutInflater.from(context);
        mLayouts = layouts;
        mTextIds = textIds;
        mStations = stations;
    }

    @Override
    public int getCount() {
        return mStations.size();
    }

    @Override
    public Station getItem(int position) {
        return mStations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(mLayouts[0], parent, false);
        final Station station = getItem(position);
        final TextView name = view.findViewById(mTextIds[0]);
        name.setText(station.getDisplayName() != null ? station.getDisplayName() : station.getName());
        view.setActivated(mSelectedIds.get(position));
        return view;
    }

    public boolean contains(Station station) {
        return mStations.contains(station);
    }

    public void add(Station station) {
        mStations.add(station);
        notifyDataSetChanged();
    }

    public void remove(Station station) {
        mStations.remove(station);
        notifyDataSetChanged();
    }

    /**
     * Moves the row at from to to; the selection moves with the rows.
     */
    public void onDrop(int from, int to) {
        if (from < 0 || to < 0 || from >= mStations.size() || to >= mStations.size() || from == to) return;
        final boolean[] selected = new boolean[mStations.size()];
        for (int i = 0; i < selected.length; i++) selected[i] = mSelectedIds.get(i);

        final Station moved = mStations.remove(from);
        mStations.add(to, moved);

        final boolean movedSelected = selected[from];
        final SparseBooleanArray newSelection = new SparseBooleanArray();
        for (int i = 0, j = 0; i < selected.length; i++) {
            if (i == from) continue;
            if (j == to) j++;
            if (selected[i]) newSelection.put(j, true);
            j++;
        }
        if (movedSelected) newSelection.put(to, true);
        mSelectedIds = newSelection;
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        if (mSelectedIds.get(position)) {
            mSelectedIds.delete(position);
        } else {
            mSelectedIds.put(position, true);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedIds;
    }
}
