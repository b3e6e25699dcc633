package com.calravel.commons.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a live list: changes to the list show after notifyDataSetChanged. Rows are
 * made by the ViewUpdater.
 */
public class SimpleAdapter<T> extends BaseAdapter {

    private final List<T> mItems;
    private final ViewUpdater<T, ? extends UpdatableWith<T>> mUpdater;

    public SimpleAdapter(List<T> items, ViewUpdater<T, ? extends UpdatableWith<T>> updater) {
        mItems = items;
        mUpdater = updater;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mUpdater.getView(getItem(position), convertView, parent);
    }
}
