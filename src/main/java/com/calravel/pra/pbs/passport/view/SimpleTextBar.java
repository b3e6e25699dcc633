/*
 * Horizontal bar of clickable text labels built from a text array in XML attributes, each label
 * taking an equal share of the width. Text color and size are read from the same attributes before
 * the labels are created, and a click reports the label's index to whichever listener is set at
 * that moment.
 */
package com.calravel.pra.pbs.passport.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.R;

public class SimpleTextBar extends LinearLayout {
    
    private int mTextColor;
    private float mTextSize;
    private int mButtonPadding;
    
    OnItemClickListener mListener;
    
    public SimpleTextBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SimpleTextBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public SimpleTextBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet, defStyle);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        setOrientation(HORIZONTAL);
        // Padding must be known before initAttrs runs, because addTextButton applies it to every
        // label.
        mButtonPadding = getResources().getDimensionPixelSize(R.dimen.gd_spacing);
        // Built from code without attributes, the bar has no labels and keeps a zero color and
        // size.
        if (attributeSet != null) {
            initAttrs(context, attributeSet, defStyle);
        }
    }

    private void initAttrs(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.SimpleTextBar, defStyle, 0);
        try {
            mTextColor = array.getColor(R.styleable.SimpleTextBar_android_textColor, Color.BLACK);
            // The fallback 15 is in pixels, since getDimension returns pixels and labels set their
            // size with COMPLEX_UNIT_PX.
            mTextSize = array.getDimension(R.styleable.SimpleTextBar_android_textSize, 15);
            
            CharSequence[] texts = array.getTextArray(R.styleable.SimpleTextBar_texts);
            if (texts != null) {
                int count = texts.length;
                int lpos = count - 1;
                for (int i = 0; i < count; i++) {
                    addTextButton(texts[i], i, i == 0, i == lpos);
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            array.recycle();
        }
    }

    private void addTextButton(CharSequence text, int pos, boolean isFrist, boolean isLast) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(mTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tv.setOnClickListener(new OnClickAdapter(pos));
        // Zero width with weight 1 splits the bar's width equally among all labels.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tv.setLayoutParams(lp);
        // With three texts the gravities run LEFT, CENTER, RIGHT; a lone text counts as first, so
        // it is left-aligned and, being last too, gets outer padding on both sides.
        tv.setGravity(isFrist ? Gravity.LEFT : isLast ? Gravity.RIGHT : Gravity.CENTER);
        tv.setPadding(isFrist ? mButtonPadding : 0, mButtonPadding, isLast ? mButtonPadding : 0, mButtonPadding);
        
        addView(tv);
    }
    
    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }
    
    private class OnClickAdapter implements View.OnClickListener {
        private final int mPosition;

        OnClickAdapter(int pos) {
            mPosition = pos;
        }
        
        @Override
        public void onClick(View view) {
            // The listener is read at click time, so it may be set after the labels exist; with
            // none set, clicks are ignored.
            if (mListener != null) {
                mListener.onItemClick(mPosition);
            }
            
        }
    }
    
    public static interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
