/*
 * Article card that inflates one of three layouts, picked by Style, into itself and offers setters
 * for title, image, text, audio icon and colors. The XML constructors all lead to the DEFAULT
 * style with an UNKNOWN aspect ratio. A layout may lack the image view, so image handling checks
 * for null, while the title and text views are used without a check.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.util.Ui;
import com.calravel.rbm.data.StationLayout.DisplayStyle.AspectRatio;

public class ArticleThumbView extends RelativeLayout {

    private TextView mTitle;
    private ImageView mImage;
    private TextView mText;
    private View mSpeakerIcon;

    /**
     * ArticleAdapter uses each style's ordinal as the RecyclerView view type, so reordering these
     * constants changes which layout a view type gets.
     */
    public enum Style {
        DEFAULT(R.layout.view_news_rivers_article_thumb),
        NO_THUMB(R.layout.view_news_rivers_article_no_thumb),
        LARGE_THUMB(R.layout.view_news_rivers_article_large_thumb);

        public final int layoutId;

        Style(int layoutId) {
            this.layoutId = layoutId;
        }
    }

    public ArticleThumbView(Context context) {
        this(context, null);
    }

    public ArticleThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs and defStyle are not applied; inflating from XML always gives the DEFAULT style with
     * an unknown ratio.
     */
    public ArticleThumbView(Context context, AttributeSet attrs, int defStyle) {
        this(context, Style.DEFAULT, AspectRatio.UNKNOWN);
    }

    public ArticleThumbView(Context context, Style style, AspectRatio aspectRatio) {
        super(context);

        // Passing this as the root attaches the inflated layout's children directly to this view.
        inflate(context, style.layoutId, this);

        mTitle = Ui.findView(this, R.id.title);
        mImage = Ui.findView(this, R.id.image);
        mText = Ui.findView(this, R.id.text);
        mSpeakerIcon = Ui.findView(this, R.id.ic_speaker);

        int padding = Ui.dp2px(getContext(), 8);
        setPadding(padding, padding, padding, padding);
        // Starting background; ArticleAdapter replaces it with state-based colors on each bind.
        setBackgroundColor(getResources().getColor(R.color.river_card_background));

        // Sample text and image appear only in the layout editor preview.
        if (isInEditMode()) {
            mTitle.setText("Today all world will be acknowledged about true power of Article Thumbnail View");
            mText.setText("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Cras ut feugiat mauris, vitae convallis lacus. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Nulla facilisi. Vivamus pharetra dignissim ultricies. Curabitur lacus enim, consequat nec feugiat non, fringilla quis lacus. Ut pellentesque, metus at elementum pulvinar, ipsum felis mattis erat, eget convallis neque eros eget lacus. Proin tempus, nulla id maximus luctus, dolor enim varius arcu, at aliquam quam est vel erat.");
            if (mImage != null) mImage.setImageResource(R.drawable.default_album_art);
        }
        // The image size is adjusted only for the DEFAULT style with a known ratio; the other
        // styles keep their layout sizes.
        if (mImage != null
            && style == Style.DEFAULT
            && aspectRatio != AspectRatio.UNKNOWN) {
            // The width is derived from the layout height through the ratio, and the height stays
            // as the layout set it.
            int h = aspectRatio.applyToHeight(mImage.getLayoutParams().height);
            mImage.getLayoutParams().width = h;
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setImage(String url) {
        // ImageLoader loads the URL in the background and sets the image when ready; a layout
        // without an image view ignores the call.
        if (mImage != null) ImageLoader.getInstance().displayImage(url, mImage);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setDisplayAudioIcon(boolean display) {
        Ui.setDisplaying(mSpeakerIcon, display);
    }

    /**
     * Expects a color resource id, not a color value.
     */
    public void setTitleColor(int colorRes) {
        mTitle.setTextColor(Res.color(colorRes));
    }

    public void setTextColor(int colorRes) {
        mText.setTextColor(Res.color(colorRes));
    }
}
