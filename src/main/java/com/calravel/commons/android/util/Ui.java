package com.calravel.commons.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Static view helpers working on a root view.
 */
public final class Ui {

    private Ui() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, @IdRes int id) {
        return (T) root.findViewById(id);
    }

    public static <T extends View> T findView(View root, @IdRes int id) {
        return find(root, id);
    }

    /**
     * VISIBLE or GONE.
     */
    public static void setDisplaying(View v, boolean show) {
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * VISIBLE or INVISIBLE, so the view keeps its space; a null view is ignored.
     */
    public static void setVisibility(View v, boolean show) {
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static void setText(View root, @IdRes int id, CharSequence text) {
        final TextView tv = find(root, id);
        tv.setText(text);
    }

    /**
     * Shows the text, or hides the view (GONE) when the text is null or empty.
     */
    public static void setTextOrGone(View root, @IdRes int id, CharSequence text) {
        final TextView tv = find(root, id);
        final boolean show = text != null && text.length() > 0;
        tv.setText(text);
        setDisplaying(tv, show);
    }

    /**
     * Tints the image with the color (state list) resource.
     */
    public static void setTint(ImageView v, @ColorRes int colorRes) {
        ImageViewCompat.setImageTintList(v, ContextCompat.getColorStateList(v.getContext(), colorRes));
    }

    /**
     * A drawable that can be changed without affecting others loaded from the same resource.
     */
    public static Drawable getMutableDrawable(Resources res, @DrawableRes int id) {
        return ResourcesCompat.getDrawable(res, id, null).mutate();
    }

    public static int dp2px(Context ctx, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static <D extends Drawable> D setBounds(D d, int x, int y, int width, int height) {
        d.setBounds(x, y, x + width, y + height);
        return d;
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        if (html == null) {
            return null;
        }
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
}
