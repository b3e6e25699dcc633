/*
 * Binds segment summaries, both feed items and ads, to RecyclerView cells built from RssItem
 * views. If the layout has a positive autoscroll delay and accessibility touch mode is off, the
 * adapter reports Integer.MAX_VALUE items and wraps each position by the list size, so the grid
 * loops. Thumbnails load through Universal Image Loader. The placeholder is the no_image drawable
 * whose declared aspect ratio is closest to the layout's. Each thumbnail view carries a
 * ThumbnailInfo tag holding the url last bound to it, and the loading listener checks that tag so
 * a recycled view ignores loads for older urls. Ads with internalId 0 report an impression on bind
 * and a click on tap.
 */
package com.calravel.adapters.stationlayout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Sx;
import com.calravel.component.RssItem;
import com.calravel.model.StationLayouts;
import com.calravel.pra.metrics.google.UnderwritingOpParams;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.VisualAd;
import com.calravel.utils.LogUtils;
import com.calravel.utils.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssGridAdapter extends RecyclerView.Adapter<RssGridAdapter.RssItemViewHolder> {

    private static final String TAG = RssGridAdapter.class.getSimpleName();
    private final Context mContext;
    private final StationLayout mStationLayout;
    private final List<Segment.ShortInfo> mSegmentShortInfos;
    private final DisplayImageOptions mDisplayImageOptions;
    private final ThumbnailsLoadingListener mThumbnailsLoadingListener;

    /**
     * True when the layout's text overlay position is "none" in any letter case; every item then
     * hides its title and overlay.
     */
    private final boolean mTextPositionNone;
    private final boolean mShowAudioIcon;

    /**
     * Enables looping scrolling: the item count becomes Integer.MAX_VALUE and positions are taken
     * modulo the list size.
     */
    private final boolean mInfinite;

    public RssGridAdapter(Context context, StationLayout stationLayout, List<Segment.ShortInfo> segmentShortInfos) {
        mContext = context;
        mStationLayout = stationLayout;
        mSegmentShortInfos = segmentShortInfos;
        final Resources res = context.getResources();
        mTextPositionNone = "none".equalsIgnoreCase(stationLayout.getTextOverlayPosition());
        mShowAudioIcon = res.getBoolean(R.bool.showAudioIcon);

        final int noImageResId = getNoImageResId();
        // The same placeholder covers both a missing url and a failed load. RGB_565 stores 2 bytes
        // per pixel, half of ARGB_8888, at the cost of alpha.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(noImageResId)
                .showImageOnFail(noImageResId)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        mThumbnailsLoadingListener =  new ThumbnailsLoadingListener(context);
        boolean isScrollModeAllowed = !App.isAccessibilityWithTouchEnabled();
        // Both conditions must hold: an autoscroll delay above zero and touch-based accessibility
        // turned off.
        mInfinite = LangUtils.intValue(stationLayout.getAutoscrollDelay()) > 0 && isScrollModeAllowed;
    }

    @Override
    public RssItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RssItemViewHolder(createRssItemView(), mStationLayout);
    }

    @Override
    public void onBindViewHolder(RssItemViewHolder holder, int position) {
        // getItem wraps the position, so in looping mode position 12 of a 5-item list binds item
        // 2.
        final Segment.ShortInfo rssFeedItem = this.getItem(position);
        holder.segmentShortInfo = rssFeedItem;
        if (holder.categoryTextView != null) {
            if (mStationLayout.isShowCategoryName()) {
                holder.categoryTextView.setVisibility(View.VISIBLE);
                if (rssFeedItem.category != null) {
                    holder.categoryTextView.setText(Html.fromHtml(rssFeedItem.category));
                } else {
                    holder.categoryTextView.setText("");
                }
            } else {
                holder.categoryTextView.setVisibility(View.GONE);
            }
        }
        if (rssFeedItem.hasVideo) {
            holder.playIconImageView.setVisibility(View.VISIBLE);
            // The stream icon is set again below from mShowAudioIcon and hasAudio, and that later
            // step decides its final visibility.
            holder.streamIconImageView.setVisibility(View.GONE);
        } else {
            holder.playIconImageView.setVisibility(View.GONE);
        }

        final boolean titleNonExist = StringUtils.isBlank(rssFeedItem.title);
        // The title and its overlay are hidden together when the title is blank or the layout
        // turns text off.
        final boolean titleHidden = titleNonExist || mTextPositionNone;
        holder.titleTextView.setVisibility(titleHidden ? View.GONE : View.VISIBLE);
        holder.overlayImageView.setVisibility(titleHidden ? View.GONE : View.VISIBLE);
        if (!titleNonExist) {
            holder.titleTextView.setText(Html.fromHtml(rssFeedItem.title));
        }
        // Runs on every bind, before the image url is read.
        rssFeedItem.generateNextDfpUid();
        final String url = rssFeedItem.getImageUrl();
        boolean showStreamIcon = mShowAudioIcon && rssFeedItem.hasAudio;
        holder.streamIconImageView.setVisibility(showStreamIcon ? View.VISIBLE : View.GONE);

        LogUtils.d(TAG, "segment: "+rssFeedItem.title +" image:"+url);
        // The tag must hold the new url before displayImage starts, because the listener compares
        // loading urls against it.
        ThumbnailInfo.getFrom(holder).updateBy(url, holder, rssFeedItem);
        ImageLoader.getInstance().displayImage(url, holder.thumbnailView, mDisplayImageOptions, mThumbnailsLoadingListener);


        if (mInfinite) {
            // The reported slot is taken modulo the real size. For 5 items, adapter position 12
            // becomes 2, and createMetricsParams reports it as "3".
            position = position % mSegmentShortInfos.size();
        }
        holder.actualPosition = position;

        // Only ads with internalId 0 count impressions, and they count one on every bind.
        if (rssFeedItem.internalId == 0 && rssFeedItem instanceof VisualAd.AdShortInfo) {
            App.ctx().metrics().analytics().underwritingImpression(
                    createMetricsParams((VisualAd.AdShortInfo) rssFeedItem, StationLayouts.getNameForAnalytic(mStationLayout), position));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports its real size, 0, even in looping mode, so getItem is never asked
        // to take a modulo by zero.
        return mInfinite && LangUtils.isNotEmpty(mSegmentShortInfos) ? Integer.MAX_VALUE : mSegmentShortInfos.size();
    }

    public Segment.ShortInfo getItem(int position) {
        // Needs a non-empty list, because modulo by a size of zero throws ArithmeticException.
        return mSegmentShortInfos.get(position % mSegmentShortInfos.size());
    }

    public StationLayout getStationLayout() {
        return mStationLayout;
    }

    /**
     * Passes the names and evalDeclaredAspectRatio to the layout aspect ratio's closestTo. If it
     * returns nothing, R.drawable.no_image is used. Otherwise the first name it returns is turned
     * into a drawable id with getIdentifier.
     */
    private int getNoImageResId() {
        Collection<?> closest = getStationLayout().getDisplayStyle()
                .getDisplayStyle()
                .aspectRatio
                .closestTo(getAllNoImageResNames(), RssGridAdapter::evalDeclaredAspectRatio);
        return closest.isEmpty()
                ? R.drawable.no_image
                : mContext.getResources().getIdentifier((String) closest.iterator().next(), "drawable", mContext.getPackageName());
    }

    /**
     * Reads every int field of R.drawable by reflection and turns each id into its resource entry
     * name. A field that fails is logged and dropped. Only names made of "no_image" plus nothing,
     * or plus "_<digits>x<digits>", are kept; for example no_image_16x9 is kept and no_image_dark
     * is dropped.
     */
    private List<String> getAllNoImageResNames() {
        String prefix = "no_image";
        return Stream.of(R.drawable.class.getFields())
                .map(field -> Exceptional.of(() -> field.getInt(null))
                        .<String>map(id -> mContext.getResources().getResourceEntryName(id))
                        .ifException(errorLogger("Can't read resource name")))
                .flatMap(Sx::toStreamOfNullable)
                .filter(name -> name.startsWith(prefix))
                .filter(name -> {
                    String suffix = name.substring(prefix.length());
                    // String.matches must cover the whole suffix, so "_4x3_old" is rejected.
                    return suffix.isEmpty() || suffix.matches("_(\\d*?)x(\\d*)");
                })
                .toList();
    }

    /**
     * A name that fails to parse is logged and gets NEGATIVE_INFINITY, so it can still be compared
     * with the others.
     */
    private static float evalDeclaredAspectRatio(String name) {
        return Exceptional.of(() -> parseResName(name))
                .ifException(errorLogger("Can't parse no_image name format"))
                .getOrElse(Float.NEGATIVE_INFINITY);
    }

    private static float parseResName(String name) {
        String prefix = "no_image";
        String suffix = name.substring(prefix.length());
        // Plain "no_image" counts as a square, ratio 1.
        if (suffix.isEmpty()) {
            return 1f;
        }
        Pattern p = Pattern.compile("_(\\d*?)x(\\d*)");
        Matcher m = p.matcher(suffix);
        if (m.find()) {
            // For "no_image_16x9" this gives 16 / 9 ≈ 1.78. An empty group such as "_x9" makes
            // parseInt throw, and the caller turns that into NEGATIVE_INFINITY. A zero height with
            // a nonzero width divides to POSITIVE_INFINITY as floats.
            float w = Integer.parseInt(m.group(1));
            float h = Integer.parseInt(m.group(2));
            // A zero width is mapped to POSITIVE_INFINITY outright instead of dividing, so "_0x0"
            // does not produce NaN.
            return w == 0f ? Float.POSITIVE_INFINITY : w / h;
        }
        return Float.NEGATIVE_INFINITY;
    }

    private static Consumer<Throwable> errorLogger(String errMessage) {
        return error -> Log.w(TAG, errMessage, error);
    }

    public static class RssItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView playIconImageView;
        final TextView titleTextView;
        final ImageView thumbnailView;
        final TextView categoryTextView;
        final ImageView streamIconImageView;
        final View overlayImageView;
        /**
         * Set on every bind and read by onClick, so a click always acts on the item bound last.
         */
        Segment.ShortInfo segmentShortInfo;
        final StationLayout mStationLayout;
        /**
         * The wrapped list index, not the adapter position, so ad click metrics match impression
         * metrics.
         */
        int actualPosition;

        public RssItemViewHolder(RssItem rssItem, StationLayout stationLayout) {
            super(rssItem);
            playIconImageView = rssItem.getPlayIconImageView();
            titleTextView = rssItem.getTitleTextView();
            thumbnailView = rssItem.getThumbnailImageView();
            // Each holder gets its own ThumbnailInfo tag once; ThumbnailInfo.getFrom casts the tag
            // and depends on it being there.
            thumbnailView.setTag(new ThumbnailInfo());
            categoryTextView = rssItem.getCategoryTextView();
            streamIconImageView = rssItem.getStreamIconImageView();
            overlayImageView = rssItem.getOverlayImageView();

            mStationLayout = stationLayout;
            rssItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Segment.ShortInfo segment = this.segmentShortInfo;
            if (segment.internalId == 0  && segment instanceof VisualAd.AdShortInfo) {
                App.ctx().metrics().analytics().underwritingClick(
                        createMetricsParams((VisualAd.AdShortInfo) segment, StationLayouts.getNameForAnalytic(mStationLayout), actualPosition));
            }
            OnSegmentClickHelper.handleSegmentClick(v.getContext(), mStationLayout, segment);
        }

    }

    /**
     * Positions are zero-based here and reported one-based, so position 0 is sent as "1".
     */
    static UnderwritingOpParams createMetricsParams(VisualAd.AdShortInfo adShortInfo, String layoutName, int position) {
        return new UnderwritingOpParams(
                adShortInfo.getExtra(),
                layoutName,
                String.valueOf(position + 1)
        );
    }

    private RssItem createRssItemView() {
        return RssItem.create(mContext, mStationLayout, mSegmentShortInfos.size());
    }

    /**
     * The mutable tag on a thumbnail view; updateBy overwrites it on each bind and returns the
     * same instance.
     */
    static class ThumbnailInfo {
        String url;
        RssItemViewHolder holder;
        Segment.ShortInfo info;

        ThumbnailInfo updateBy(String url, RssItemViewHolder holder, Segment.ShortInfo info) {
            this.url = url;
            this.holder = holder;
            this.info = info;
            return this;
        }

        static ThumbnailInfo getFrom(RssItemViewHolder holder) {
        return (ThumbnailInfo) holder.thumbnailView.getTag();
        }

        public static ThumbnailInfo getFrom(View view) {
            return (ThumbnailInfo) view.getTag();
        }
    }

    public static class ThumbnailsLoadingListener extends SimpleImageLoadingListener {

        private final int mImageLoadingBgColor;

        public ThumbnailsLoadingListener(Context context) {
            mImageLoadingBgColor = context.getResources().getColor(R.color.image_loading_bg);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The background tint is applied only while the view is still bound to this uri; a
            // recycled view bound to another url is left alone.
            if (!check(imageUri, view)) {
                return;
            }
            view.setBackgroundColor(mImageLoadingBgColor);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);

        }

        private boolean check(String imageUri, View view) {
            // With no view there is nothing to tint, so this is treated as a mismatch.
            if (view == null) {
                return false;
            }
            return LangUtils.equals( ThumbnailInfo.getFrom(view).url, imageUri );
        }
    }


}
