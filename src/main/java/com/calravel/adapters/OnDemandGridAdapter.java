/*
 * Keeps two lists. mOrigin holds the full set given to setItems, and mItems holds what the grid
 * shows. The filter reads mOrigin and replaces mItems with its result. Holders size themselves
 * when created, bind a program by its position in mItems, and report clicks with the program they
 * last bound.
 */
package com.calravel.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Supplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of on-demand programs (logo and title), the grid counterpart of OnDemandListAdapter: the
 * same title filter, and a tap goes to the listener. Tiles of a PBS station are 16:9 boxes of
 * ondemand_pbs_box_width with ondemand_pbs_padding around them, other tiles squares of
 * ondemand_box_size (the sizes OnDemandFragment counts its columns by); isPbs is asked when a tile
 * is made, so it follows the selected station.
 */
public class OnDemandGridAdapter extends RecyclerView.Adapter<OnDemandGridAdapter.ProgramHolder> implements Filterable {
    private final Supplier<Boolean> mIsPbs;
    private final OnDemandFragment.OnProgramSelectListener mListener;
    /**
     * Changed only by setItems; the filter always starts from this full list.
     */
    private final List<Program> mOrigin = new ArrayList<>();
    private final List<Program> mItems = new ArrayList<>();

    private final Filter mFilter = new ProgramFilter() {
        @Override
        protected List<?> getOrigin() {
            return mOrigin;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls publishResults on the main thread, where the shown list can be replaced
            // and the grid redrawn.
            mItems.clear();
            mItems.addAll((List<Program>) results.values);
            notifyDataSetChanged();
        }
    };

    public OnDemandGridAdapter(Supplier<Boolean> isPbs, OnDemandFragment.OnProgramSelectListener listener) {
        mIsPbs = isPbs;
        mListener = listener;
    }

    public void setItems(List<Program> programs) {
        // Both lists are reset, so any earlier filter is dropped until filtering runs again; a
        // null list empties the grid.
        mOrigin.clear();
        mItems.clear();
        if (programs != null) {
            mOrigin.addAll(programs);
            mItems.addAll(programs);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @NonNull
    @Override
    public ProgramHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail, parent, false);
        final Resources res = parent.getResources();
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Boolean.TRUE.equals treats a null from the supplier as false.
        if (Boolean.TRUE.equals(mIsPbs.get())) {
            final int padding = (int) res.getDimension(R.dimen.ondemand_pbs_padding);
            final int width = (int) res.getDimension(R.dimen.ondemand_pbs_box_width);
            // The padding is added outside the box size, and integer division rounds the height
            // down. Example: width 160 and padding 8 give 176 by 106, since 160 * 9 / 16 = 90.
            lp.width = width + 2 * padding;
            lp.height = width * 9 / 16 + 2 * padding;
            view.setPadding(padding, padding, padding, padding);
        } else {
            // Other tiles are square and set no padding.
            lp.width = lp.height = (int) res.getDimension(R.dimen.ondemand_box_size);
        }
        view.setLayoutParams(lp);
        return new ProgramHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ProgramHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImage;
        private final TextView mTitle;
        private Program mProgram;

        ProgramHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(android.R.id.background);
            mTitle = itemView.findViewById(android.R.id.title);
            itemView.setOnClickListener(this);
        }

        void bind(Program program) {
            mProgram = program;
            // The title view may be absent from the layout; the content description carries the
            // title either way.
            if (mTitle != null) mTitle.setText(program.getTitle());
            itemView.setContentDescription(program.getTitle());
            ImageLoader.getInstance().displayImage(program.getProgramLogo(), mImage);
        }

        @Override
        public void onClick(View v) {
            // mProgram is null only before the first bind.
            if (mListener != null && mProgram != null) mListener.onProgramSelect(mProgram);
        }
    }
}
