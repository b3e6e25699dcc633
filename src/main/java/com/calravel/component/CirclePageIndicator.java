/*
 * Draws one dot per page of a ViewPager, reading the page count from the pager's adapter each time
 * it measures and draws instead of storing it. Page selection reaches the view through
 * onPageSelected, which calls setCurrentItem and redraws. A DataSetObserver on the adapter
 * remeasures and redraws when the page count changes. It is registered when a pager is set, or
 * again on attach if no adapter was being observed, and unregistered on detach, so the adapter
 * holds no reference to a detached indicator. Scroll offsets are ignored, so the filled dot jumps
 * to a page instead of sliding.
 */
package com.calravel.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots, one per page of the ViewPager it is given, with the current page's dot filled. It
 * follows the pager's page changes; setCurrentItem moves the filled dot directly (PagedTabsView
 * drives it that way from its own scrolling).
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Every dot is first drawn as an outline with this paint, and the current dot is then filled
     * over its outline with mPaintFill.
     */
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot centres sit 3 radii apart, leaving a gap of one radius between neighbouring dots.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    /**
     * The adapter the observer is registered on is kept so that the same adapter is later
     * unregistered, even if the pager's adapter has changed since.
     */
    private PagerAdapter mObservedAdapter;
    /**
     * This may be out of range for the current page count; onDraw clamps it.
     */
    private int mCurrentPage;

    /**
     * The number of dots follows the pager's adapter.
     */
    private final DataSetObserver mPagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // requestLayout is needed as well as invalidate because the measured width depends on
            // the page count.
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mPaintPage.setStyle(Paint.Style.STROKE);
        mPaintPage.setStrokeWidth(density);
        mPaintPage.setColor(0xFFBBBBBB);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF888888);
    }

    public void setViewPager(ViewPager view) {
        // Returning on the same pager keeps this listener from being added twice.
        if (mViewPager == view) return;
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(this);
        if (mObservedAdapter != null) mObservedAdapter.unregisterDataSetObserver(mPagesObserver);
        mViewPager = view;
        // The view must not be null here unless no pager was set before, in which case the early
        // return above handles it.
        mViewPager.addOnPageChangeListener(this);
        // If the pager has no adapter yet, onAttachedToWindow tries again once the view is
        // attached.
        mObservedAdapter = view.getAdapter();
        if (mObservedAdapter != null) mObservedAdapter.registerDataSetObserver(mPagesObserver);
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        mCurrentPage = item;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On attach this registers an adapter that was set on the pager after setViewPager, or
        // registers again after onDetachedFromWindow cleared the field.
        if (mObservedAdapter == null && mViewPager != null && mViewPager.getAdapter() != null) {
            mObservedAdapter = mViewPager.getAdapter();
            mObservedAdapter.registerDataSetObserver(mPagesObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mPagesObserver);
            // Clearing the field lets the next attach register the observer again.
            mObservedAdapter = null;
        }
        super.onDetachedFromWindow();
    }

    private int getCount() {
        // With no pager or no adapter the count is 0, so no dots are drawn.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        // Dots are 2r wide with r between them, plus 1 for rounding. With r = 6 px and 3 pages
        // that is 3*12 + 2*6 + 1 = 49 px, plus the padding.
        final int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
        final int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // resolveSize lets an exact or at-most size from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) return;
        final float spacing = 3 * mRadius;
        final float contentWidth = count * 2 * mRadius + (count - 1) * mRadius;
        // This centres the row inside the padded width, and + mRadius moves from the row's left
        // edge to the first dot's centre. With a width of 100, no padding, r = 6 and 2 pages,
        // contentWidth is 30 and left = 35 + 6 = 41, so the dots are centred at 41 and 59.
        final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2 + mRadius;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, mRadius, mPaintPage);
        }
        // The value is clamped so a stale page still hits a dot: page 5 with 3 pages fills the
        // last dot, and -1 fills the first.
        final int current = Math.max(0, Math.min(count - 1, mCurrentPage));
        canvas.drawCircle(left + current * spacing, cy, mRadius, mPaintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
