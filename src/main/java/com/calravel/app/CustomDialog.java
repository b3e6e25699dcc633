/*
 * Dialog whose content view is a single plain View that also serves as the title divider tinted by
 * setTitleDividerColor. The Builder stores a title string and builds the dialog through the
 * one-argument constructor, which passes theme 0.
 */
package com.calravel.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

public class CustomDialog extends Dialog {
    private final View mTitleDivider;

    public CustomDialog(Context context) {
        this(context, 0);
    }

    private CustomDialog(Context context, int theme) {
        super(context, theme);

        // The same blank view is both the whole content and the divider, so setTitleDividerColor
        // colors the entire content area.
        View map = new View(context);
        setContentView(map);
        mTitleDivider = map;
    }

    private CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(context);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    public void setTitleDividerColor(int color) {
        mTitleDivider.setBackgroundColor(color);
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            // The string is resolved at once, so the context must be usable when setTitle is
            // called.
            mTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            return this;
        }

        /**
         * Builds and shows in one call, then returns the dialog so the caller can dismiss it.
         */
        public CustomDialog show() {
            CustomDialog dialog = build();
            dialog.show();
            return dialog;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            return dialog;
        }
    }
}
