/*
 * Animates a view open or shut over 300 ms by driving its layout height. An anonymous Animation
 * sets the height and requests layout on every frame. expand measures the target height first and
 * grows from 0; collapse shrinks from the current measured height and ends by setting the view
 * GONE.
 */
package com.calravel.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewUtils {

    public static void expand(final View view) {
        // Measures the view first, because its target height must be known before the height is
        // forced to 0.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        // ---подготовка на анимацията
        view.getLayoutParams().height = 0;
        // Starting from height 0 and VISIBLE lets the view grow from nothing instead of flashing
        // at full size.
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height returns to WRAP_CONTENT so later content changes
                // resize the view. Before that it is a fraction of the target, e.g. 0.5 of 200 px
                // gives 100.
                view.getLayoutParams().height = (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT: (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that bounds change, so the parent lays out again on each frame.
                return true;
            }
        };

        a.setDuration(300);
        view.startAnimation(a);

    }

    public static void collapse(final View view) {
        // Uses the last measured height, so the view needs to have been laid out already.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view becomes GONE but keeps its last layout height; expand sets
                // it back to 0 before animating.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        view.startAnimation(a);
    }

}
