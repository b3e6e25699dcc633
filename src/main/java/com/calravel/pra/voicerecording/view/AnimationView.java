/*
 * Draws a filled circle centred in the view whose radius pulses between two sizes taken from XML
 * attributes, one grow-and-shrink cycle per second, repeating forever. The pulse runs only while
 * the caller has asked for it through setAnimate and the view is also visible. Becoming hidden
 * cancels the pulse at once, while a stop request on a visible view lets the current cycle finish
 * first. Each animator tick stores the new radius and invalidates the view, and onDraw paints the
 * circle with that radius.
 */
package com.calravel.pra.voicerecording.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calravel.R;

public class AnimationView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    private static final int PERIOD_MS = 1000;
    /**
     * Current circle radius in pixels, written by each animator tick and read by onDraw. It stays
     * 0 until the first tick.
     */
    private float radius;

    private Paint backgroundPaint;

    private ValueAnimator animator;

    /**
     * Requested state from setAnimate, combined with visibility to decide whether the animator
     * runs.
     */
    private boolean animate;

    public AnimationView(Context context) {
        super(context);
        init(context, null);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimationView, 0, 0);
        try {
            // The default colour is semi-transparent.
            int bgColor = a.getColor(R.styleable.AnimationView_animationColor,
                    Color.parseColor("#77ff3300")
            );
            backgroundPaint = createPaint(bgColor);

            // Radius goes from half of the min size up to half of the max size and back; e.g. 40px
            // and 100px give 20 to 50 to 20.
            animator = createAnimator(
                    a.getDimensionPixelOffset(R.styleable.AnimationView_animationMinSize, 0) / 2,
                    a.getDimensionPixelOffset(R.styleable.AnimationView_animationMaxSize, 0) / 2
            );
        } finally {
            a.recycle();
        }
        // The update listener is added after recycle and is never removed. updateAnimation only
        // strips Animator listeners, which are kept in a separate list.
        animator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animator) {
        Integer val = (Integer) animator.getAnimatedValue();
        radius = val;
        invalidate();
    }

    /**
     * Start or stop animation
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
        // isShown checks this view and all its ancestors, not only this view's own visibility
        // flag.
        updateAnimation(isShown());
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // visibility belongs to changedView, which may be this view or one of its ancestors.
        updateAnimation(visibility == VISIBLE);
    }

    @Override
    @CallSuper
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, radius, backgroundPaint);
    }

    private void updateAnimation(boolean visible) {
        boolean run = animate && visible;
        if (run) {
            // Dropping listeners removes any pending stop-at-end-of-cycle listener. If animation
            // is re-enabled during that last cycle, the pulse keeps running instead of stopping at
            // the next repeat.
            animator.removeAllListeners();
            if (!animator.isStarted()) {
                animator.start();
            }
        } else if (animator.isStarted()) {
            if (visible) {
                // let the current cycle finish, then stop
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animation) {
                    }

                    // A repeat fires at a cycle boundary, where the radius is back at its minimum,
                    // so cancelling there stops the pulse without a visible jump. The listener
                    // removes itself so it acts only once.
                    @Override
                    public void onAnimationRepeat(@NonNull Animator animation) {
                        animation.removeListener(this);
                        animation.cancel();
                    }
                });
            } else {
                animator.cancel();
            }
        }
    }

    @NonNull
    private static ValueAnimator createAnimator(int inVal, int maxVal) {
        // The values min, max, min over 1000 ms give a symmetric pulse, so each repeat starts
        // where the previous cycle ended.
        ValueAnimator result = ValueAnimator.ofInt(inVal, maxVal, inVal).setDuration(PERIOD_MS);
        result.setRepeatCount(ValueAnimator.INFINITE);
        return result;
    }

    @NonNull
    private static Paint createPaint(int color) {
        Paint result = new Paint();
        result.setColor(color);
        return result;
    }
}
