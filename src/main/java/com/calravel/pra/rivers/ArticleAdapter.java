/*
 * Lists segment summaries as ArticleThumbView cards in a RecyclerView. getItemViewType picks a
 * Style for each item and returns its ordinal, and onCreateViewHolder turns that ordinal back into
 * a Style to build a view with the matching layout, so view types depend on the Style enum's
 * order. On bind, the holder fills title, image, summary, audio icon and click listener, then
 * colors the card from the segment's airing state. The adapter keeps the list it is given, not a
 * copy.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.AiringState;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.StationLayout;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    private final List<Segment.ShortInfo> segments;
    private final OnItemClickListener onItemClickListener;
    /**
     * A single ratio is applied to every card this adapter creates.
     */
    private final StationLayout.DisplayStyle.AspectRatio imageRatio;

    @FunctionalInterface
    public interface OnItemClickListener {
        public void onItemClick(@NonNull Segment.ShortInfo segment);
    }

    public ArticleAdapter(List<Segment.ShortInfo> segments,
                          StationLayout.DisplayStyle.AspectRatio imageRatio,
                          OnItemClickListener onItemClickListener) {
        this.segments = segments;
        this.imageRatio = imageRatio;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The view type is always a Style ordinal produced by getItemViewType, so indexing
        // values() gives back the same style.
        ArticleThumbView.Style style = ArticleThumbView.Style.values()[viewType];
        ArticleThumbView view = new ArticleThumbView(context, style, imageRatio);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
        // The same spacing is applied on all four sides, so neighbouring cards end up two margins
        // apart.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.rivers__tile_spacing);
        layoutParams.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(layoutParams);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        holder.bind(getSegmentShortInfo(position), onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }

    @Override
    public int getItemViewType(int position) {
        Segment.ShortInfo info = getSegmentShortInfo(position);
        ArticleThumbView.Style style;
        // Missing image URL gives NO_THUMB even for a selected item; with an image, a selected
        // item gets LARGE_THUMB and any other gets DEFAULT.
        if (LangUtils.isEmpty(info.getImageUrl())) style = ArticleThumbView.Style.NO_THUMB;
        else {
            if (info.selected) style = ArticleThumbView.Style.LARGE_THUMB;
            else style = ArticleThumbView.Style.DEFAULT;
        }
        // The ordinal follows declaration order: DEFAULT 0, NO_THUMB 1, LARGE_THUMB 2.
        return style.ordinal();
    }

    private Segment.ShortInfo getSegmentShortInfo(int position) {
        return segments.get(position);
    }

    static class ArticleViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read once per holder from a boolean resource.
         */
        private final boolean mShowAudioIcon;

        ArticleViewHolder(ArticleThumbView v) {
            super(v);
            mShowAudioIcon = v.getResources().getBoolean(R.bool.showAudioIcon);
        }

        public void bind(Segment.ShortInfo segmentInfo,
                         OnItemClickListener onItemClickListener) {
            ArticleThumbView atView = (ArticleThumbView) itemView;
            atView.setTitle(segmentInfo.title);
            atView.setImage(segmentInfo.getImageUrl());
            atView.setText(Ui.fromHtml(segmentInfo.getSummary()));
            // The speaker icon shows only when the resource flag is on and the segment has audio.
            atView.setDisplayAudioIcon(mShowAudioIcon && segmentInfo.hasAudio);
            // The listener is replaced on every bind, so a recycled view reports the item it
            // currently shows.
            atView.setOnClickListener((view) -> onItemClickListener.onItemClick(segmentInfo));

            // Colors are set on every bind because views are recycled; segments with no airing
            // state get the default card colors.
            AiringState.now(segmentInfo).ifPresentOrElse(this::setColorsFor, this::setDefaultColors);
        }

        private void setColorsFor(AiringState airingState) {
            switch (airingState) {
                case FUTURE:
                    setColors(
                            R.color.river_card_future_background,
                            R.color.river_card_future_text_primary,
                            R.color.river_card_future_text_secondary
                    );
                    break;
                case EXPIRED:
                    setColors(
                            R.color.river_card_expired_background,
                            R.color.river_card_expired_text_primary,
                            R.color.river_card_expired_text_secondary
                    );
                    break;
                case ENABLED:
                    setColors(
                            R.color.river_card_enabled_background,
                            R.color.river_card_enabled_text_primary,
                            R.color.river_card_enabled_text_secondary
                    );
                    break;
                default:
                    break;
            }
        }

        private void setDefaultColors() {
            setColors(
                    R.color.river_card_background,
                    R.color.river_card_text_primary,
                    R.color.river_card_text_secondary
            );
        }

        /**
         * Takes resource ids: the background is set as a resource, and ArticleThumbView resolves
         * the text colors through Res.color.
         */
        private void setColors(int backgroundColor, int textPrimaryColor, int textSecondaryColor) {
            ArticleThumbView thumbView = (ArticleThumbView) itemView;
            thumbView.setBackgroundResource(backgroundColor);
            thumbView.setTitleColor(textPrimaryColor);
            thumbView.setTextColor(textSecondaryColor);
        }
    }
}
