/*
 * Drives a two-level station picker on a PagedTabsView, where each tab stands for a first-level
 * station of a StationGroup. Selecting a tab reports that first-level station to the listener.
 * Clicking a tab whose station has more than one child opens a dialog listing the children
 * instead. Picking a child moves the tab selection to its parent, reports the child and records
 * its id. mSelectedId is the only state shared between selectStation and the dialog adapter, and
 * each new dialog reads it to highlight the last selected station.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.PagedTabsView;
import com.calravel.model.entity.StationGroup;
import com.calravel.rbm.data.Station;
import com.calravel.utils.UrlUtils;

import java.util.List;
import java.util.Locale;

public class NestedStationPickerController implements PagedTabsView.OnTabClickListener,
        PagedTabsView.OnTabSelectListener {
    private final PagedTabsView mStationIndicator;
    private final StationGroup mStationGroup;

    /**
     * Selects the tab of the current station's parent among the first-level stations. If that
     * parent is not in the first-level list, indexOf yields -1 and that value is passed to
     * setCurrentItem unchanged. The tabs are already drawn, so setCurrentItem redraws them.
     */
    public NestedStationPickerController(PagedTabsView stationIndicator, StationGroup stations, int currentStationId) {
        Station currentStation = stations.get(currentStationId);
        Station parent = stations.searchParent(currentStation);

        int firstLevelStationIndex = stations.getFirstLevelStations().indexOf(parent);
        stationIndicator.setCurrentItem(firstLevelStationIndex);

        stationIndicator.setOnTabClickListener(this);
        stationIndicator.setOnTabSelectListener(this);
        mStationIndicator = stationIndicator;
        mStationGroup = stations;
    }

    /**
     * Returning true consumes the click and opens the child dialog. With zero or one child it
     * returns false, which leaves the click to PagedTabsView's own handling.
     */
    @Override
    public boolean onTabClick(int position) {
        Station parentStation = mStationGroup.getFirstLevelStations().get(position);
        List<Station> childStations = mStationGroup.getChildStationsFor(parentStation);

        if (childStations.size() > 1) {
            showChildrenPicker(position, childStations);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports the first-level station itself, never one of its children; children are reported
     * only through the dialog.
     */
    @Override
    public void onTabSelect(int position) {
        Station parent = mStationGroup.getFirstLevelStations().get(position);
        selectStation(parent);
    }

    /**
     * Holds the id of the last station passed to selectStation. Until the first selection it keeps
     * the long default.
     */
    private long mSelectedId;
    /**
     * Builds the dialog content in code as a vertical stack: a 72dp title, a 1dp divider, then the
     * list filling the rest.
     */
    private void showChildrenPicker(final int position, List<Station> stations) {
        Context context = mStationIndicator.getContext();

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        TextView title = createTitle(context);
        contentView.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp2px(context, 72));
        contentView.addView(createDivider(context), LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp2px(context, 1));

        ListView listView = createListView(context);
        contentView.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The adapter gets a copy of mSelectedId, so the highlight is fixed for the life of this
        // dialog.
        final StationPopupAdapter adapter = new StationPopupAdapter(context, mSelectedId, stations);
        listView.setAdapter(adapter);
        
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(contentView)
            .create();

        // `position` is the tab index captured from the outer call, while `pos` is the row clicked
        // in the dialog.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            Station childStation = adapter.getItem(pos);

            // The tab moves to the parent's position before the child is reported.
            // notifyDataSetChanged makes the indicator redraw with the new selection.
            mStationIndicator.setSelectedTabIndex(position);
            mStationIndicator.notifyDataSetChanged();
            selectStation(childStation);

            dialog.dismiss();
        });

        // The width is applied after show(), because the dialog window's layout is set up when it
        // is shown. The height wraps the list.
        dialog.show();
        dialog.getWindow().setLayout(context.getResources().getDimensionPixelOffset(R.dimen.stream_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener is optional, but the id is recorded either way, so the next dialog still
     * highlights this station.
     */
    private void selectStation(Station station) {
        if (mListener != null) {
            mListener.onStationSelect(station);
        }

        mSelectedId = station.getId();
    }

    private OnStationSelectListener mListener;
    public void setListener(OnStationSelectListener listener) {
        mListener = listener;
    }

    /**
     * Receives every station chosen, whether it is a first-level station from a tab or a child
     * from the dialog.
     */
    public interface OnStationSelectListener {
        void onStationSelect(Station station);
    }

    private static TextView createTitle(Context context) {
        final Resources resources = context.getResources();

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setText(R.string.select_a_stream);
        title.setBackgroundColor(resources.getColor(R.color.stream_popup_title_bg_mask));
        title.setTextColor(resources.getColor(R.color.stream_popup_title_text));
        title.setGravity(Gravity.CENTER);
        return title;
    }

    private static View createDivider(Context context) {
        final Resources resources = context.getResources();

        View divider = new View(context);
        divider.setBackgroundColor(resources.getColor(R.color.stream_popup_title_divider));
        return divider;
    }

    private static ListView createListView(Context context) {
        final Resources resources = context.getResources();
        ListView listView = new ListView(context);
        listView.setBackgroundColor(resources.getColor(R.color.stream_popup_background));
        listView.setDivider(new ColorDrawable(resources.getColor(R.color.stream_popup_item_divider)));
        listView.setDividerHeight(Ui.dp2px(context, 1));
        return listView;
    }

    /**
     * Adapts a StreamPickerAdapter over the child stations for the dialog's ListView. It
     * highlights the row whose station id equals the selected id given at construction.
     */
    public static class StationPopupAdapter extends StreamPickerAdapter implements ListAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final long mSelectedId;
        private final int mHighlightColor;

        StationPopupAdapter(Context context, long selectedId, List<Station> stations) {
            super(stations, false);
            mContext = context;
            mSelectedId = selectedId;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The highlight colour is resolved once here and used for the backgrounds of logo
            // rows.
            mHighlightColor = context.getResources().getColor(R.color.stream_popup_current_item_highlight);
        }

        @Override
        public Station getItem(int position) {
            return get(position);
        }

        /**
         * Ids are station ids, which is what lets hasStableIds return true. getView also uses this
         * id for its selected check.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView when one is given. Each row shows either its text title or a logo
         * image, never both.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.stream_picker_popup_view, parent, false);
            }
            TextView title = (TextView)convertView.findViewById(R.id.textView);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            // The tag and content description are reset on every bind so that recycled views do
            // not keep stale values.
            convertView.setTag(position);
            convertView.setContentDescription(getItem(position).getName());

            boolean selected = mSelectedId == getItemId(position);
            String titleText = getPageTitle(position);
            final Resources resources = mContext.getResources();
            // A null or blank page title is treated as "no title" and falls through to the logo
            // branch. With a title, the text is black for the selected station and red otherwise.
            // The image is made INVISIBLE rather than GONE, so it still takes up its space.
            if (LangUtils.isNotEmpty(Strings.nullToEmpty(titleText).trim())) {
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
                title.setTextColor(resources.getColor(selected ? R.color.black : R.color.red));
                image.setVisibility(View.INVISIBLE);
            }

            else {
                title.setVisibility(View.INVISIBLE);

                // The lowercased image name from the logo URL is first looked up as a bundled
                // drawable. getIdentifier returns 0 when no such drawable exists, and then the URL
                // is loaded through ImageLoader instead.
                String logo = getItem(position).getChannelLogo();
                ImageLoader.getInstance().cancelDisplayTask(image);
                image.setImageDrawable(null);
                if (logo != null) {
                    String drawableName = UrlUtils.getImageName(logo).toLowerCase(Locale.US);
                    int id = resources.getIdentifier(drawableName, "drawable", mContext.getPackageName());
                    if (id == 0) {
                        ImageLoader.getInstance().displayImage(logo, image);
                    } else {
                        image.setImageResource(id);
                    }
                }

                // A background colour of 0 is transparent, so only the selected logo row shows the
                // highlight.
                int background = selected ? mHighlightColor : 0;
                image.setBackgroundColor(background);
                image.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * The observer methods do nothing, so the ListView is never told about data changes. The
         * list is bound once per dialog.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Always reports non-empty. The adapter is only built by showChildrenPicker, which is only
         * called with more than one station.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }
}
