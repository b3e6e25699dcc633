package com.calravel.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

/**
 * Horizontal tab row styled by the theme attribute it is given. With withDividers set it draws the
 * style's android:divider between the tabs (TabPageIndicator); PagedTabsView adds its own separator
 * views and passes false.
 */
public class IcsLinearLayout extends LinearLayout {
    private static final int[] LL = new int[]{android.R.attr.divider, android.R.attr.dividerPadding};

    public IcsLinearLayout(Context context, int themeAttr, boolean withDividers) {
        super(context);
        setOrientation(HORIZONTAL);
        if (withDividers) {
            final TypedArray a = context.obtainStyledAttributes(null, LL, themeAttr, 0);
            setDividerDrawable(a.getDrawable(0));
            setDividerPadding(a.getDimensionPixelSize(1, 0));
            a.recycle();
            setShowDividers(getDividerDrawable() != null ? SHOW_DIVIDER_MIDDLE : SHOW_DIVIDER_NONE);
        }
    }
}
