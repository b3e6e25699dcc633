/*
 * Draws a ring fitted to the largest square inside the padding, centred in the view, with a faint
 * full circle under a coloured arc. setProgress clamps and stores the value and asks for a redraw
 * through postInvalidate, which may be called from any thread. onDraw recomputes the bounds from
 * the current size and padding each time, so a resize needs no extra handling.
 */
package com.calravel.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring drawn around the player's play button: a faint full circle with an arc over the share of it
 * given by setProgress (0..1), starting at the top and running clockwise.
 */
public class HoloCircularProgressBar extends View {
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This rectangle is reused on every draw so that onDraw allocates nothing.
     */
    private final RectF mBounds = new RectF();
    private float mProgress;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp on both paints, and onDraw reads it back to inset the ring.
        final float stroke = 3 * getResources().getDisplayMetrics().density;
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(stroke);
        mBackgroundPaint.setColor(0x33FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(0xFF33B5E5);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        // Out-of-range values are clamped, so 1.4 is stored as 1 and -0.2 as 0.
        mProgress = Math.max(0f, Math.min(1f, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the bounds are inset by half the stroke width to
        // keep the whole line inside the square.
        final float half = mProgressPaint.getStrokeWidth() / 2;
        // For example, a view 100 by 60 with no padding gives size 60, left 20 and top 0; with a 6
        // px stroke the bounds are 23, 3, 77, 57.
        final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        final float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(mBounds, 0, 360, false, mBackgroundPaint);
        // On a Canvas, 0 degrees points right and positive sweeps run clockwise, so -90 starts at
        // the top; a progress of 0.25 sweeps 90 degrees to the right-hand side.
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mProgressPaint);
    }
}
