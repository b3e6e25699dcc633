package com.calravel.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows the page of one station of a {@link StationGroupAdapter} at a time; the page is the
 * single child (getChildAt(0)). Pages are kept per view type and handed back to the adapter for
 * reuse. getCurrentItem() is -1 while no station is shown.
 */
public class StationGroupView extends FrameLayout {
    private StationGroupAdapter mAdapter;
    private int mCurrentItem = -1;
    private final SparseArray<View> mViewsByType = new SparseArray<>();

    public StationGroupView(Context context) {
        super(context);
    }

    public StationGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StationGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pages made by an earlier adapter are dropped; the current position is shown again with the
     * new adapter by updateCurrentStation().
     */
    public void setAdapter(StationGroupAdapter adapter) {
        mAdapter = adapter;
        mViewsByType.clear();
    }

    public StationGroupAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * A position outside the adapter (e.g. -1) clears the view.
     */
    public void setCurrentItem(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            mCurrentItem = -1;
            removeAllViews();
            return;
        }
        mCurrentItem = position;
        showPage(mViewsByType.get(mAdapter.getItemViewType(position)));
    }

    /**
     * Builds the current station's page anew, e.g. after its station info changed.
     */
    public void updateCurrentStation() {
        if (mCurrentItem == -1 || mAdapter == null || mCurrentItem >= mAdapter.getCount()) {
            return;
        }
        mViewsByType.remove(mAdapter.getItemViewType(mCurrentItem));
        showPage(null);
    }

    /**
     * Binds the current station's page again, reusing it.
     */
    public void updateCurrentView() {
        if (mCurrentItem == -1 || mAdapter == null || mCurrentItem >= mAdapter.getCount()) {
            return;
        }
        showPage(getChildCount() > 0 ? getChildAt(0) : null);
    }

    /**
     * Scrolling is the page's, so a pull-to-refresh parent only starts when the page is at its top.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        final View page = getChildCount() > 0 ? getChildAt(0) : null;
        return page != null && page.canScrollVertically(direction);
    }

    private void showPage(View convertView) {
        final View page = mAdapter.getView(mCurrentItem, convertView, this);
        mViewsByType.put(mAdapter.getItemViewType(mCurrentItem), page);
        if (getChildCount() == 1 && getChildAt(0) == page) {
            return;
        }
        removeAllViews();
        if (page != null) {
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
