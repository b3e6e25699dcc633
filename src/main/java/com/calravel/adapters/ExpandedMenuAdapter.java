/*
 * Builds mGroups from the two key arrays once in the constructor and again each time a key is
 * hidden; the list reads group and child rows from it. The selection and the playing state are
 * kept as fields, and getGroupView and getChildView read them on every bind. hide and
 * setPlayingSource notify the list themselves, but selectedItem does not, so a caller changing the
 * selection must refresh the views.
 */
package com.calravel.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.fragments.MenuFragment;
import com.calravel.pma.app.navigation.MenuItem;
import com.calravel.pma.app.navigation.NavigationDatasource;
import com.calravel.rbm.data.Segment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Side menu: two groups, the main items (R.array.menuMainItemKeys) and the "more" items
 * (R.array.menuMoreItemKeys), each key made into an item by NavigationDatasource (keys it does
 * not know are left out). Hidden keys are left out as well; the selected item is highlighted. The
 * first group's header shows what is playing (live program or on-demand segment) and opens it
 * through the playing listener.
 */
public class ExpandedMenuAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Loaded once; index 0 is the main group and index 1 the more group, in the same order as
     * mGroupTitles.
     */
    private final String[][] mGroupKeys;
    private final int[] mGroupTitles = {R.string.expanded_menu_main, R.string.expanded_menu_more};
    private final List<List<MenuItem>> mGroups = new ArrayList<>();
    /**
     * Only grows; every rebuild filters against the whole set.
     */
    private final Set<String> mHidden = new HashSet<>();

    private String mSelectedKey;
    private View.OnClickListener mOnPlayingListener;
    /**
     * NONE until setPlayingSource is called, so the header shows no playing line at first.
     */
    private MenuFragment.PlayingSource mPlayingSource = MenuFragment.PlayingSource.NONE;
    private Segment mPlayingSegment;

    public ExpandedMenuAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroupKeys = new String[][]{
                context.getResources().getStringArray(R.array.menuMainItemKeys),
                context.getResources().getStringArray(R.array.menuMoreItemKeys)};
        build();
    }

    private void build() {
        mGroups.clear();
        for (String[] keys : mGroupKeys) {
            final List<MenuItem> items = new ArrayList<>();
            for (String key : keys) {
                final MenuItem item = NavigationDatasource.menuItem(mContext, key);
                // The key the item reports is tested, not the raw array key; null items and hidden
                // keys are dropped.
                if (item != null && !mHidden.contains(item.key)) items.add(item);
            }
            mGroups.add(items);
        }
    }

    public void hide(String key) {
        // Rebuilds every group, because hiding an item shifts the positions of the items after it.
        mHidden.add(key);
        build();
        notifyDataSetChanged();
    }

    public void setOnPlayingListener(View.OnClickListener listener) {
        mOnPlayingListener = listener;
    }

    public void selectedItem(String key) {
        mSelectedKey = key;
    }

    public void selectedItem(int group, int child) {
        // The key is stored rather than the position, so the highlight stays on the same item
        // after hide shifts positions.
        mSelectedKey = getChild(group, child).key;
    }

    public MenuFragment.PlayingSource getPlayingSource() {
        return mPlayingSource;
    }

    public Segment getPlayingSegment() {
        return mPlayingSegment;
    }

    public void setPlayingSource(MenuFragment.PlayingSource source, Segment segment) {
        mPlayingSource = source;
        mPlayingSegment = segment;
        // Notifying redraws the group headers, where the playing line is shown.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public List<MenuItem> getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids stay unique across groups while a group has fewer than 1000 children; example: group
        // 1, child 4 gives 1004.
        return groupPosition * 1000L + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, which change when items are hidden.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(R.layout.expanded_menu_group, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(mGroupTitles[Math.min(groupPosition, mGroupTitles.length - 1)]);

        final TextView playing = view.findViewById(android.R.id.text2);
        // Only the first group's header carries the playing line.
        final String playingTitle = groupPosition == 0 ? playingTitle() : null;
        if (playingTitle == null) {
            // The listener is cleared too, because a recycled header may come from the group that
            // showed it.
            playing.setVisibility(View.GONE);
            playing.setOnClickListener(null);
        } else {
            playing.setVisibility(View.VISIBLE);
            playing.setText(mContext.getString(R.string.expanded_menu_now_playing, playingTitle));
            playing.setOnClickListener(mOnPlayingListener);
        }
        return view;
    }

    private String playingTitle() {
        // LIVE always yields text: the nowPlaying program name, else the station name, else an
        // empty string. ON_DEMAND yields the segment title without HTML, or null without a
        // segment, which hides the line.
        switch (mPlayingSource) {
            case LIVE:
                final String program = App.ctx().nowPlaying().programName.getValue();
                return program != null ? program : App.getAudioService().getStation() != null
                        ? App.getAudioService().getStation().getName() : "";
            case ON_DEMAND:
                return mPlayingSegment == null ? null : Html.fromHtml(mPlayingSegment.getTitle()).toString();
            default:
                return null;
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(R.layout.expanded_menu_item, parent, false);
        final MenuItem item = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.titleResId);
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(item.iconResId);
        // Set on every bind, so a recycled row never keeps an old highlight.
        view.setActivated(item.key.equals(mSelectedKey));
        return view;
    }
}
