/*
 * Feeds a sticky-header grid in which each NewsFeedModel is a header and all segments are
 * flattened into one GridModel list that backs the cells. getNumHeaders and getCountForHeader
 * count from the same feed list that built the flat list, in the same order, so each header's cell
 * count lines up with its run of cells. Cells show the title, a speaker icon when audio exists,
 * and a resized thumbnail loaded by Universal Image Loader. setNewsFeeds rebuilds both lists
 * without notifying, so callers must call notifyDataSetChanged afterwards.
 */
package com.calravel.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calravel.R;
import com.calravel.rbm.data.Segment;
import com.calravel.utils.Resizer;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;

public class GridNewsAdapter extends BaseAdapter implements
        StickyGridHeadersBaseAdapter {

    public static final int IMAGE_WIDTH = 200;
    public static final int IMAGE_HEIGHT = 200;
    private final Context mContext;
    public ArrayList<NewsFeedModel> data;
    /**
     * Holds one entry per segment, feed by feed in list order. getCount, getItem and getView index
     * into it.
     */
    private ArrayList<GridModel> gridModels;
    private LayoutInflater mInflater;
    public boolean isGroupViewHidden;
    private boolean isArrowShowed;
    private DisplayImageOptions displayOptions;

    public class NewsRowHolder {
        View view;
    }

    /**
     * Uses the same background handling as ExpandedNewsAdapter, but takes the colour from the
     * adapter's context.
     */
    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            if (view != null) {
                final int color = mContext.getResources().getColor(R.color.image_loading_bg);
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
     * Built once and shared by every cell, with the same options as ExpandedNewsAdapter.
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

    /**
     * Iterates the caller's list rather than the copy. indexOf gives the feed's group index, which
     * for equal feeds is that of the first.
     */
    public GridNewsAdapter(Context mContext, ArrayList<NewsFeedModel> data) {
        this.mContext = mContext;
        this.data = new ArrayList<>(data);
        this.gridModels = new ArrayList<>();
        for (NewsFeedModel newsFeedModel : data) {
            for (Segment segments : newsFeedModel.segments) {
                gridModels.add(new GridModel(segments, newsFeedModel.title, newsFeedModel.url, data.indexOf(newsFeedModel)));
            }
        }
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setNewsFeeds(ArrayList<NewsFeedModel> data) {
        this.data = new ArrayList<>(data);
        this.gridModels = new ArrayList<>();
        for (NewsFeedModel newsFeedModel : this.data) {
            // Null feeds and feeds without segments add no cells, matching getCountForHeader's 0
            // for a null segment list.
            if(newsFeedModel != null && newsFeedModel.segments != null)
                for (Segment segments : newsFeedModel.segments) {
                    gridModels.add(new GridModel(segments, newsFeedModel.title, newsFeedModel.url, this.data.indexOf(newsFeedModel)));
                }
        }
    }
    public void setArrowShowed(boolean isShowed) {
        this.isArrowShowed = isShowed;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return gridModels.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Segment getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the flat list.
        return gridModels.get(position).segment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsRowHolder h;
        if (convertView == null) {
            h = new NewsRowHolder();
            h.view = mInflater.inflate(R.layout.item_news_box, parent, false);
            h.view.setTag(h);
        } else {
            h = (NewsRowHolder) convertView.getTag();
        }


        Segment segment = getItem(position);
        TextView title = (TextView) h.view.findViewById(R.id.title);
        ImageView isSpeakable = (ImageView) h.view.findViewById(R.id.speakerIcon);
        // Set as plain text, so unlike ExpandedNewsAdapter, HTML in titles is not decoded.
        title.setText(segment.getTitle());
        String audioUrl = segment.getAudioUrl();
        if (audioUrl != null && audioUrl.length() > 0) {
            isSpeakable.setVisibility(View.VISIBLE);
        } else {
            isSpeakable.setVisibility(View.INVISIBLE);
        }

        // Requests the thumbnail at IMAGE_WIDTH by IMAGE_HEIGHT through Resizer. The image loader
        // swaps in no_image when the URL is empty or the load fails.
        String thumbnailUrl = Resizer.getResizedImageUrl(IMAGE_WIDTH, IMAGE_HEIGHT, 100, Resizer.ImageJustify.NONE, segment.getImageUrl());
        ImageView thumbnailImage = (ImageView) h.view.findViewById(R.id.thumbImageView);
        // Download image
        ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnailImage, getDisplayOptions(), imageLoadingListener);

        return h.view;
    }

    @Override
    public int getCountForHeader(int header) {
        // The count is the size of the feed's segment list, or 0 when that list is null.
        if (data.get(header).segments != null) {
            return data.get(header).segments.size();
        }
        return 0;
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        // A new view is inflated on each call instead of reusing convertView, because the layout
        // depends on isGroupViewHidden; a hidden header uses empty_view.
        if (isGroupViewHidden) {
            convertView = mInflater.inflate(R.layout.empty_view, parent, false);
        } else {
            convertView = mInflater.inflate(R.layout.item_news_header, parent, false);
            if (!isArrowShowed) {
                TextView arrowTextView = (TextView) convertView.findViewById(R.id.arrowTextView);
                arrowTextView.setVisibility(View.GONE);
            } else {
                TextView arrowTextView = (TextView) convertView.findViewById(R.id.arrowTextView);
                arrowTextView.setVisibility(View.VISIBLE);
            }
            TextView titleTextview = (TextView) convertView.findViewById(R.id.rowTitle);
            titleTextview.setText(data.get(header).title);
        }
        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return data.size();
    }

    /**
     * Returns the URL of the feed at a header index, taken from data rather than from the
     * GridModel entries.
     */
    public String getHeaderUrl(int header) {
        return data.get(header).url;
    }

    private class GridModel {
        public Segment segment;
        public String url;

        /**
         * title and groupID are accepted but not stored.
         */
        public GridModel(Segment segment, String title, String url, int groupID) {
            this.segment = segment;
            this.url = url;
        }
    }
}
