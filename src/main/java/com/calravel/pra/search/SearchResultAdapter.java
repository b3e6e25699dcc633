/*
 * Binds paged Segment items to rows showing the title, the air date with the program title, and a
 * thumbnail. The diff callback never matches items, so each submitted list is treated as entirely
 * new. Click handling is an optional consumer that is attached to each row as it is bound.
 */
package com.calravel.pra.search;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.impl.TimeUtils;

class SearchResultAdapter extends PagedListAdapter<Segment, SearchResultAdapter.VH> {
    /**
     * Read at bind time, so only rows bound after it is set receive a click handler.
     */
    private Consumer<? super Segment> onItemClickListener;

    protected SearchResultAdapter() {
        super(new DiffItemCallback());
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(parent);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Segment s = getItem(position);

        // The interactor disables placeholders, but a null item is still handled by clearing the
        // recycled row and its click handler.
        if (s != null) {
            holder.bind(s);
            if (this.onItemClickListener != null) {
                holder.itemView.setOnClickListener(__ -> this.onItemClickListener.accept(s));
            }
        } else {
            // Null defines a placeholder segment loaded from the PagedList
            holder.clean();
            holder.itemView.setOnClickListener(null);
        }
    }

    void setOnItemClickListener(Consumer<? super Segment> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Because no pair of items ever matches, a new PagedList is applied as a removal of every old
     * row and an insertion of every new one, never as in-place updates.
     */
    static class DiffItemCallback extends DiffUtil.ItemCallback<Segment> {

        static String TAG = "Pager Diff";

        @Override
        public boolean areItemsTheSame(Segment oldItem, Segment newItem) {
            oldItem.equals(newItem);
            // items are never reported as the same
            return false;
        }

        @Override
        public boolean areContentsTheSame(Segment oldItem, Segment newItem) {
            // not called since we return false above
            return oldItem.equals(newItem);
        }
    }

    static class VH extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView description;
        private final ImageView thumbnail;

        VH(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search, parent, false));
            this.title = itemView.findViewById(R.id.segment_title);
            this.description = itemView.findViewById(R.id.segment_description);
            this.thumbnail = itemView.findViewById(R.id.imageView_searchItem);
        }

        void bind(Segment s) {
            this.title.setText(s.getTitle());
            this.description.setText(formatDescription(s));

            String thumbUrl = s.getImageUrl();
            // Falls back to the program logo whenever LangUtils.isNotEmpty rejects the segment's
            // own image URL.
            if ( !LangUtils.isNotEmpty(thumbUrl) ) {
                thumbUrl = s.getProgram().getProgramLogo();
            }

            ImageLoader.getInstance().displayImage(thumbUrl, this.thumbnail);
        }

        void clean() {
            this.title.setText("");
            this.description.setText("");
            // Clearing the bitmap stops a recycled row from showing the previous segment's image.
            this.thumbnail.setImageBitmap(null);
        }

        private static String formatDescription(Segment s) {
            // Produces the formatted air date, two spaces, then the program title, e.g. the date
            // followed by "  " and the program name.
            return TimeUtils.getSearchDateFormat().format(s.getAirDate()) +
                    "  " + s.getProgram().getTitle();
        }
    }
}
