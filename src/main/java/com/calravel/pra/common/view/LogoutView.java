/*
 * A logout panel. A FrameLayout inflates the logout layout, centers it and keeps references to its
 * title, description, user-name and button text views. The texts can come from XML styled
 * attributes or from setters that take resource ids. The button background is a state list of two
 * gradient drawables, and setButtonColors changes their fill and stroke in place, so recoloring
 * needs no new background.
 */
package com.calravel.pra.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;

public class LogoutView extends FrameLayout {

    private TextView mTitle;
    private TextView mDescription;
    private TextView mButton;
    private TextView mUserName;

    private GradientDrawable      mButtonNormalBg;
    private GradientDrawable      mButtonPressedBg;

    public LogoutView(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public LogoutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LogoutView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // The layout is inflated with a null root, so its root's XML layout parameters are not
        // applied; the explicit centered WRAP_CONTENT params below replace them.
        View view = inflate(context, R.layout.layout_logout, null);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        view.setLayoutParams(lp);
        addView(view);

        mTitle = Ui.find(view, R.id.txt3);
        mDescription = Ui.find(view, R.id.txt4);
        mButton = Ui.find(view, R.id.logout_button);
        mUserName = Ui.find(view, R.id.email_text_view);

        // The layout editor preview shows placeholder user text instead of an empty field.
        if (isInEditMode()) {
            mUserName.setText("test@user.example");
        }

        if (attrs != null) {
            // An attribute missing from the XML comes back as null, and setText(null) shows an
            // empty text.
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LogoutView, defStyle, 0);
            try {
                mTitle.setText(a.getString(R.styleable.LogoutView_logoutTitle));
                mDescription.setText(a.getString(R.styleable.LogoutView_logoutDescription));
                mButton.setText(a.getString(R.styleable.LogoutView_logoutButtonText));
            }  finally {
                // A TypedArray must be recycled after use; the finally block does this even if
                // setting a text throws.
                a.recycle();
            }
        }

        StateListDrawable states = new StateListDrawable();
        final Resources resources = getResources();
        // Both casts need the drawable resources to be gradient shapes, otherwise a
        // ClassCastException is thrown here.
        mButtonNormalBg = (GradientDrawable)Ui.getMutableDrawable(resources, R.drawable.login_button_normal);
        mButtonPressedBg = (GradientDrawable)Ui.getMutableDrawable(resources, R.drawable.login_button_pressed);
        // A StateListDrawable uses the first state that matches. The pressed state must come
        // before the wildcard, because the wildcard matches every state and would otherwise hide
        // it.
        states.addState(new int[]{android.R.attr.state_pressed}, mButtonPressedBg);
        states.addState(StateSet.WILD_CARD, mButtonNormalBg);
        mButton.setBackground(states);
    }

    public void setTitle(final int resId){
        mTitle.setText(resId);
    }

    public void setDescription(final int resId) {
        mDescription.setText(resId);
    }

    public void setButtonText(final int resId) {
        mButton.setText(resId);
    }

    public void setUserName(final String userName) {
        mUserName.setText(userName);
    }

    public void setTextColor(final int colorId) {
        // colorId is a color resource id, not a packed color value. The button text keeps its own
        // color, which setButtonColors sets.
        final int color = getResources().getColor(colorId);
        mTitle.setTextColor(color);
        mDescription.setTextColor(color);
        mUserName.setTextColor(color);
    }


    public void setButtonColors(final int bkNormalId, final int bkPressedId,
                                final int strokeId, final int textId) {
        Resources resources = getResources();
        mButtonNormalBg.setColor(resources.getColor(bkNormalId));
        mButtonPressedBg.setColor(resources.getColor(bkPressedId));
        // Both states get the same stroke width and color, so the border stays unchanged while the
        // button is pressed.
        int width = resources.getDimensionPixelSize(R.dimen.login_button_stroke_width);
        int strokeColor = resources.getColor(strokeId);
        mButtonNormalBg.setStroke(width, strokeColor);
        mButtonPressedBg.setStroke(width, strokeColor);
        mButton.setTextColor(resources.getColor(textId));
    }

    public void setOnLogoutClickListener(final OnClickListener listener) {
        // The button is looked up again by its id in this view's hierarchy, so the listener
        // applies to the same view that is held in mButton.
        findViewById(R.id.logout_button).setOnClickListener(listener);
    }
}
