/*
 * Turns a RecyclerView adapter's data into a flat list of item views by creating and binding one
 * holder per position itself, outside any RecyclerView.
 */
package com.calravel.commons.android.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class RecyclerViewAdapters {

    private RecyclerViewAdapters() {
    }

    /**
     * Creates and binds a holder for every position, without a RecyclerView, and returns their
     * item views in position order.
     */
    public static List<View> createViews(RecyclerView.Adapter<?> adapter, ViewGroup parent) {
        // This delegates to a generic helper so that the wildcard adapter's holder type gets a
        // name, because createViewHolder and bindViewHolder need the holder and adapter types to
        // match.
        return createViewsOf(adapter, parent);
    }

    private static <VH extends RecyclerView.ViewHolder> List<View> createViewsOf(RecyclerView.Adapter<VH> adapter, ViewGroup parent) {
        final int count = adapter.getItemCount();
        final List<View> views = new ArrayList<>(count);
        for (int position = 0; position < count; position++) {
            final VH holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            views.add(holder.itemView);
        }
        return views;
    }
}
