/*
 * Turns a station's layouts into a flat item list, with each item tagged by a ViewType ordinal,
 * and creates holders through ViewType.createHolder. A layout with a header title, unless it is a
 * Favorite, gets a TITLE item just before it. RSS items carry an RssGridState as their extra.
 * Underwriting holders are recorded so that onResume and onPause reach them, and the record is
 * cleared when the adapter is detached. populateAtopOf builds every view at once and puts them
 * above a parent's existing children in list order.
 */
package com.calravel.adapters.stationlayout;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.adapters.stationlayout.holders.UnderwritingHolder;
import com.calravel.commons.android.view.RecyclerViewAdapters;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class StationLayoutAdapter extends RecyclerView.Adapter<Holder> {

    private static final String TAG = StationLayoutAdapter.class.getSimpleName();

    private final HolderContext mHolderContext;

    private final List<ListItem<StationLayout>> mItems;

    /**
     * Grows with each UNDERWRITING holder created and is emptied only in
     * onDetachedFromRecyclerView.
     */
    private final List<UnderwritingHolder> mLifecycleAware = new LinkedList<>();

    public StationLayoutAdapter(Context context, Station station, List<StationLayout> layouts) {
        mHolderContext = new HolderContext(station);
        // The generator is given no types, so every next call returns 0 and every item gets
        // sequence 0.
        mItems = createItems(station, layouts, new UniqueIntSeqGen());
    }

    public StationLayoutAdapter(Context context, Station station) {
        this(context, station, App.ctx().model().getLiveStationLayouts(station));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // ListItem.unpack turns the value from getItemViewType back into an index into
        // ViewType.values().
        ViewType type = ViewType.values()[ListItem.unpack(viewType)];
        Holder holder = type.createHolder(viewGroup, mHolderContext);
        if (type == ViewType.UNDERWRITING) {
            UnderwritingHolder h = (UnderwritingHolder) holder;
            mLifecycleAware.add(h);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder choiceViewHolder, int i) {
        choiceViewHolder.bind(getItem(i));
    }

    @Override
    public void onViewAttachedToWindow(Holder holder) {
        holder.onAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(Holder holder) {
        holder.onDetachedFromWindow();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mLifecycleAware.clear();
    }

    public void populateAtopOf(ViewGroup parent) {
        List<View> views = RecyclerViewAdapters.createViews(this, parent);

        //  We add views one by one at the 0 position, and we need something bottommost (index 0) to be
        //  added last
        ListIterator<View> i = views.listIterator(views.size());
        while (i.hasPrevious()) {
            View prev = i.previous();
            parent.addView(prev, 0);
        }
    }

    private ListItem<StationLayout> getItem(int position) {
        return mItems.get(position);
    }

    private static List<ListItem<StationLayout>> createItems(Station station, List<StationLayout> layouts, UniqueIntSeqGen gen) {
        // Room for two items per layout, a possible title plus the layout itself.
        List<ListItem<StationLayout>> result = new ArrayList<>(layouts.size() << 1);
        for (StationLayout layout : layouts) {
            // Favorite layouts never get a title item, even when they have a header title.
            if (!"Favorite".equals(layout.getLayoutType())) {
                if (layout.getHeaderTitle() != null) {
                    result.add(new ListItem<>(ViewType.TITLE.ordinal(), layout));
                }
            }
            // ViewType.of throws for an unknown layout type, so one such layout makes the whole
            // constructor fail.
            ViewType type = ViewType.of(layout);
            ListItem<StationLayout> item = new ListItem<>(type.ordinal(), gen.next(type), layout);
            switch (type) {
                case RSS:
                    item.setExtra(new RssGridState(station, layout));
                    break;
                default:
                    break;
            }
            result.add(item);
        }
        return result;
    }

    public void onResume() {
        for (UnderwritingHolder h : mLifecycleAware) {
            h.onResume();
        }
    }

    public void onPause() {
        for (UnderwritingHolder h : mLifecycleAware) {
            h.onPause();
        }
    }

    private static class UniqueIntSeqGen {

        /**
         * Used as the default in SparseIntArray.get, so it marks a type that was never registered.
         */
        private static final int NOT_SPECIFIED = -1;

        private static final int INITIAL = 0;

        private final SparseIntArray mSeqs;

        /**
         * Starts a counter at 0 for each enum given.
         */
        UniqueIntSeqGen(Enum<?>... enums) {
            int len = enums == null ? 0 : enums.length;
            mSeqs = new SparseIntArray(len);
            for (Enum<?> v : enums) {
                mSeqs.put(v.ordinal(), INITIAL);
            }
        }

        public int next(Enum<?> v) {
            return next(v.ordinal());
        }

        /**
         * Returns the current count and then increments it, so a registered type yields 0, 1, 2,
         * and so on.
         */
        public int next(int type) {
            int seq = mSeqs.get(type, NOT_SPECIFIED);
            if (seq == NOT_SPECIFIED) {
                // types not registered in the constructor are not counted
                return INITIAL;
            }
            mSeqs.put(type, seq + 1);
            return seq;
        }

    }
}
