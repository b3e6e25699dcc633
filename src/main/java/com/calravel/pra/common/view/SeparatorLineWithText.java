/*
 * A composite view that fills itself with the separator-with-text layout. Each of its four
 * constructors hands its arguments to RelativeLayout and then calls initialize, which inflates the
 * layout with this view as the parent so the inflated content is attached to it.
 */
package com.calravel.pra.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calravel.R;

public class SeparatorLineWithText extends RelativeLayout {

    public SeparatorLineWithText(Context context) {
        super(context);
        initialize(context);
    }

    public SeparatorLineWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SeparatorLineWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from Android API level 21.
     */
    public SeparatorLineWithText(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        // Passing this as the root both applies the layout's parameters and attaches the result,
        // so no addView call is needed.
        inflate(context, R.layout.common__view_separator_line_with_text, this);
    }
}
