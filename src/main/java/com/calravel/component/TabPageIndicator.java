/*
 * A horizontally scrolling strip of text tabs built from a TabPageAdapter. setDataAdapter or
 * notifyDataSetChanged inflates one tab view per adapter item into mTabLayout and tags each with
 * its index. A tap reads that tag back, selects the tab through setCurrentItem, and notifies the
 * OnTabChangedListener only when the index changed. Selecting a tab marks exactly that child
 * selected and posts a runnable that smooth-scrolls the strip to center it. A touch cancels any
 * pending autoscroll, and lifting the finger schedules a re-center on the selected tab
 * AUTOSCROLL_TIME milliseconds later.
 */
package com.calravel.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.R;

public class TabPageIndicator extends HorizontalScrollView {

    /**
     * Delay in milliseconds between a finger lifting and the strip scrolling back to the selected
     * tab.
     */
    private static final int AUTOSCROLL_TIME = 5000;

    public interface OnTabChangedListener {
        public void onTabChanged(int indx);
    }
    
    private OnTabChangedListener mListener;
    /**
     * The pending centering runnable, or null once it has run. It is kept so that a newer
     * selection can cancel it and so that attach and detach can re-post or drop it.
     */
    private Runnable mTabSelector;
    private final IcsLinearLayout mTabLayout;
    private TabPageAdapter adapter;
    private int mSelectedTabIndex;
    private Context mContext;

    public TabPageIndicator(Context context) {
        this(context, null);
        mContext = context;
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new IcsLinearLayout(context, R.attr.vpiTabPageIndicatorStyle, true);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact width the strip fills the viewport, so the weighted tabs stretch to share
        // it; otherwise tabs keep their natural width and the strip scrolls.
        final boolean lockedExpanded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);
        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();
        // A width change moves every tab, so the selection is re-applied to center it again at the
        // new size.
        if (lockedExpanded && oldWidth != newWidth) {
            setCurrentItem(mSelectedTabIndex);
        }
    }

    /**
     * Only one centering scroll is pending at a time: an earlier one is removed before the new one
     * is posted.
     */
    private void animateToTab(final int position) {
        final View tabView = mTabLayout.getChildAt(position);
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            @Override
            public void run() {
                // This runs after layout, so tab and strip widths are known. Example: tab left
                // 300, strip width 400 and tab width 100 give scrollPos 300 - 150 = 150, which
                // places the tab in the middle.
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        post(mTabSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A selection made while detached is still pending, so it is posted again on attach and
        // the centering still happens.
        if (mTabSelector != null) {
            post(mTabSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }

    private void addTab(int index, CharSequence text) {
        final View tabView = LayoutInflater.from(mContext).inflate(R.layout.view_tab_indicator, null);
        // The index stored as the tag is read back by mTabClickListener, so it must match the
        // adapter position.
        tabView.setTag(index);
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);

        TextView label = ((TextView) tabView.findViewById(R.id.textView));
        // A null title hides the label instead of showing empty text.
        if (text != null) {
            label.setText(text.toString());
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
        // Zero base width with weight 1 gives every tab an equal share of the layout's width.
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // setCurrentItem runs even on a repeat tap so the tab is re-centered, but the listener
            // hears only real changes.
            final int old = mSelectedTabIndex;
            final int newSelected = (Integer) view.getTag();
            setCurrentItem(newSelected);
            if (mListener != null && old != newSelected) {
                mListener.onTabChanged(newSelected);
            }
        }
    };

    public void setDataAdapter(TabPageAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds every tab from scratch. setDataAdapter must have run first, since the adapter is
     * read without a null check.
     */
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            addTab(i, adapter.getPageTitle(i));
        }
        // An index at or above count is clamped to the last tab. With an empty adapter the clamp
        // gives -1.
        if (mSelectedTabIndex >= count) {
            mSelectedTabIndex = count - 1;
        }
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    /**
     * There is no range check. An index with no matching child leaves every tab unselected and
     * posts no scroll, but it is still stored and re-applied on remeasure and rebuild.
     */
    public void setCurrentItem(int item) {
        mSelectedTabIndex = item;
        final int tabCount = mTabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = mTabLayout.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    /**
     * Handler on the thread that builds the view; in this class only the autoscroll runnable is
     * posted to it.
     */
    private Handler mHandler = new Handler();


    private Runnable autoscrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against an index with no tab, such as -1 after rebuilding from an empty
            // adapter.
            if (mTabLayout.getChildAt(mSelectedTabIndex) != null) {
                animateToTab(mSelectedTabIndex);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Clears every pending autoscroll so a re-center does not interrupt the user's
                // drag.
                mHandler.removeCallbacksAndMessages(null);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Each lift schedules a new re-center, and the next ACTION_DOWN cancels it.
                mHandler.postDelayed(autoscrollRunnable, AUTOSCROLL_TIME);
                break;
            }
        }
        return super.onTouchEvent(event);
    }
}
