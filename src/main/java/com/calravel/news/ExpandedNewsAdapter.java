/*
 * Shows news feeds in an ExpandableListView, with each NewsFeedModel as a group header and each of
 * its segments as a child row. A row has a title, a plain short description, a speaker icon when
 * audio exists, and a resized thumbnail loaded by Universal Image Loader. getGroupView expands its
 * group each time it is drawn, so groups stay open. The constructor and setNewsFeeds keep a copy
 * of the given list. setArrowShowed refreshes the views itself, but setNewsFeeds does not, so
 * callers must call notifyDataSetChanged after it. Position checks against mData give empty
 * results for groups or children past the end.
 */
package com.calravel.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calravel.R;
import com.calravel.rbm.data.Segment;
import com.calravel.utils.Resizer;

import java.util.ArrayList;

public class ExpandedNewsAdapter extends BaseExpandableListAdapter {
    public static final int IMAGE_WIDTH = 200;
    public static final int IMAGE_HEIGHT = 200;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<NewsFeedModel> mData;
    /**
     * When true, every header is inflated from empty_view instead of the feed header layout.
     */
    public boolean isGroupViewHidden;
    private boolean isArrowShowed;
    private DisplayImageOptions displayOptions;
    /**
     * Kept as the row view's tag so a recycled row is reused without inflating again.
     */
    public class NewsRowHolder {
        View view;
        Segment segments;
    }

    /**
     * The view shows the loading background colour while an image downloads and turns transparent
     * (0 equals Color.TRANSPARENT) when loading ends in any way.
     */
    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            if (view != null) {
                final int color = view.getResources().getColor(R.color.image_loading_bg);
                view.setBackgroundColor(color);
            }
        }
        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (view != null) {
                view.setBackgroundColor(0);
            }
        }
        @Override
        public void onLoadingCancelled(String s, View view) {
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };

    /**
     * Built on first use and shared by all rows. no_image covers an empty URI or a failure, and a
     * recycled view is cleared before loading. Images fade in over 500 ms and are cached in memory
     * and on disk.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.no_image)
                    .showImageOnFail(R.drawable.no_image)
                    .resetViewBeforeLoading(true)
                    .displayer(new FadeInBitmapDisplayer(500))
                    .cacheOnDisc(true)
                    .cacheInMemory(true)
                    .build();
        }

        return displayOptions;
    }

    public ArrayList<NewsFeedModel> getData() {
        return mData;
    }

    public ExpandedNewsAdapter(Context context, ArrayList<NewsFeedModel> data) {
        // The list is copied, so later changes to the caller's list do not alter the groups; the
        // models themselves are shared.
        this.mData = new ArrayList<>(data);
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setNewsFeeds(ArrayList<NewsFeedModel> data) {
        this.mData = new ArrayList<>(data);
    }

    /**
     * Calls notifyDataSetChanged so the headers redraw with or without the arrow.
     */
    public void setArrowShowed(boolean isShowed) {
        this.isArrowShowed = isShowed;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(groupPosition < mData.size() && childPosition < mData.get(groupPosition).segments.size()) {
            return mData.get(groupPosition).segments.get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child IDs are positions within the group, so children of different groups share the same
        // IDs.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        NewsRowHolder h;
        if (convertView == null) {
            h = new NewsRowHolder();
            h.view = mInflater.inflate(R.layout.item_news_row, parent, false);
            h.view.setTag(h);
        } else {
            h = (NewsRowHolder) convertView.getTag();
        }
        // For an out-of-range position the row is returned unfilled, and a recycled row keeps its
        // old contents.
        if(groupPosition < mData.size() && childPosition < mData.get(groupPosition).segments.size()) {
            Segment segment = mData.get(groupPosition).segments.get(childPosition);

            TextView titleText = (TextView) h.view.findViewById(R.id.newsTitle);
            TextView subTitleText = (TextView) h.view.findViewById(R.id.newsSubTitle);
            ImageView isSpeakable = (ImageView) h.view.findViewById(R.id.speakerIcon);
            // Titles may hold HTML entities or tags, so they go through Html.fromHtml.
            titleText.setText(Html.fromHtml(segment.getTitle()));
            // Tags are stripped before Html.fromHtml so only entities are decoded: "<p>Tom &amp;
            // Jerry</p>" shows as "Tom & Jerry".
            subTitleText.setText(Html.fromHtml(Strings.nullToEmpty(segment.getShortDescription()).replaceAll("<.+?>", "")));
            String audioUrl = segment.getAudioUrl();
            if (audioUrl != null && audioUrl.length() > 0) {
                isSpeakable.setVisibility(View.VISIBLE);
            } else {
                isSpeakable.setVisibility(View.INVISIBLE);
            }

            String thumbnailUrl = Resizer.getResizedImageUrl(IMAGE_WIDTH, IMAGE_HEIGHT, 100, Resizer.ImageJustify.NONE, segment.getImageUrl());
            ImageView thumbnailImage = (ImageView) h.view.findViewById(R.id.newsThumbnail);
            // Download image
            ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnailImage, getDisplayOptions(), imageLoadingListener);

        }

        return h.view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero for a group past the end or for one without a segment list.
        if (groupPosition < mData.size() && mData != null && mData.get(groupPosition).segments != null) {
            return mData.get(groupPosition).segments.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < mData.size()) {
            return mData.get(groupPosition);
        } else {
            // Past the end this returns the Integer 0, not null.
            return 0;
        }
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        TextView rowTitle;
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        // Expanding on every draw undoes any collapse, keeping all children visible.
        mExpandableListView.expandGroup(groupPosition);
        // convertView is ignored and a new view is inflated each time, because the layout depends
        // on isGroupViewHidden.
        if(isGroupViewHidden){
            convertView = mInflater.inflate(R.layout.empty_view, parent, false);
        }else{
            convertView = mInflater.inflate(R.layout.item_news_header, parent, false);
            if(!isArrowShowed){
                convertView.findViewById(R.id.arrowTextView).setVisibility(View.GONE);
            }else{
                convertView.findViewById(R.id.arrowTextView).setVisibility(View.VISIBLE);
            }
            if (groupPosition < mData.size()) {
                rowTitle = (TextView) convertView.findViewById(R.id.rowTitle);
                rowTitle.setText(mData.get(groupPosition).title);
            }
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
