/*
 * Builds a horizontally scrolling strip of tabs from a TabPageAdapter. notifyDataSetChanged
 * rebuilds one inflated tab per adapter item, with optional separators, each one as wide as the
 * display width divided by a resource-configured tab count. A click goes to the click listener
 * first; if the listener does not consume it, the selection switches, which restyles the tabs,
 * recenters the chosen one and tells the select listener. A ViewPager that is never added to the
 * layout carries IndicatorAdapter, whose page count, tab width total over display width, drives an
 * optional CirclePageIndicator that follows the scroll position. Five seconds after the last
 * scroll the strip recenters on the selected tab, and when enabled a Timer refreshes program names
 * every three seconds on the main thread.
 */
package com.calravel.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calravel.R;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.commons.lang.Rational;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.DrawableCache;
import com.calravel.utils.UiUtils;
import com.calravel.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PagedTabsView extends HorizontalScrollView implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {
	
	/**
	 * onScrollChanged restarts this delay on every scroll event, so the recenter fires only once
	 * scrolling has been idle for this long.
	 */
	private static final long AUTOSCROLL_TIME = TimeUtils.seconds(5);
	
	/**
	 * Both the first delay and the repeat period of the program-name timer.
	 */
	private static final long UPDATE_DATA_TIME = TimeUtils.seconds(3);
	
	/**
	 * Only the initial capacity of mTabViews. It does not limit the number of tabs.
	 */
	private static final int PRESUMPTIVE_AVERAGE_MAXIMUM_NUMBER_OF_TABS = 6;

	/**
	 * Created on the thread that builds the view. The timer thread posts through it, so view
	 * updates run on that thread.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mAutoscrollRunnable = new Runnable() {
        @Override public void run() {
            scrollToTab(mSelectedTabIndex);
        }
    };

	/**
	 * Set by setDataAdapter. notifyDataSetChanged reads it unguarded, so setDataAdapter must run
	 * first.
	 */
	private TabPageAdapter mAdapter;

	private IndicatorAdapter mIndicatorAdapter;

	private final IcsLinearLayout mTabLayout;

	private OnTabClickListener mOnTabClickListener;

	private OnTabSelectListener mOnTabSelectListener;

	/**
	 * Holds only tab views, in adapter order, so index i is adapter item i. mTabLayout's children
	 * also include the separators.
	 */
	private final List<View> mTabViews = new ArrayList<View>(PRESUMPTIVE_AVERAGE_MAXIMUM_NUMBER_OF_TABS);

	private int mSelectedTabIndex;

	/**
	 * Pending recenter runnable. It is kept so that detach can remove it and attach can post it
	 * again.
	 */
	private Runnable mTabSelector;

	private CirclePageIndicator mPageIndicator;

	/**
	 * Display width in pixels from getDisplayWidthPx. validatePageIndicator divides by it, so it
	 * must be set before any scroll reaches that method.
	 */
	private int mDisplayWidthDpi;

	/**
	 * Set together with mDisplayWidthDpi, and also used as a divisor in validatePageIndicator.
	 */
	private int mMaxScrollLength;

	/**
	 * Non-null while the updater is scheduled. Detach cancels it and sets it back to null.
	 */
	private Timer mProgramNameTimer;

	public interface OnTabSelectListener {
		void onTabSelect(int pagerPosition);
	}

	public interface OnTabClickListener {
		boolean onTabClick(int pagerPosition);
	}

	public PagedTabsView(Context context) {
		this(context, null, 0);
	}

	public PagedTabsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedTabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new IcsLinearLayout(context, R.attr.vpiTabPageIndicatorStyle, false);
		// The tab layout wraps its content width so it can be wider than the display and scroll.
		addView(mTabLayout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		if (getResources().getBoolean(R.bool.showProgramNameInStreamPicker)) {
		    // onAttachedToWindow starts the timer only when this field is still null, so this
		    // start is not repeated on the first attach.
		    runProgramNameUpdater();
        }
	}

	public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
		mOnTabClickListener = onTabClickListener;
	}
	
	public void onMeasure(final int widthSpec, final int heightSpec) {
		// Fill the viewport only when the width is exact, so tabs stretch across a fixed-width
		// parent.
		final boolean isLockedToParent = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY;
		setFillViewport(isLockedToParent);

		final int beforeMeasuredWidth = getMeasuredWidth();
		super.onMeasure(widthSpec, heightSpec);

		final int afterMeasuredWidth = getMeasuredWidth();
		// A change in exact width moves tab positions, so the selection is applied again to
		// recenter it.
		if (isLockedToParent && beforeMeasuredWidth != afterMeasuredWidth) {
			setCurrentItem(mSelectedTabIndex);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			// Reposts a recenter that was removed on detach before it could run.
			post(mTabSelector);
		}
		getViewTreeObserver().addOnScrollChangedListener(this);
		if (mProgramNameTimer == null && getResources().getBoolean(R.bool.showProgramNameInStreamPicker)) {
			runProgramNameUpdater();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		getViewTreeObserver().removeOnScrollChangedListener(this);
		if (mProgramNameTimer != null) {
			mProgramNameTimer.cancel();
			mProgramNameTimer = null;
		}
	}

	@Override
	public void onScrollChanged() {
	    // Removing first leaves at most one pending recenter.
	    mHandler.removeCallbacks(mAutoscrollRunnable);
	    mHandler.postDelayed(mAutoscrollRunnable, AUTOSCROLL_TIME);
	}

	public void setOnTabSelectListener(OnTabSelectListener listener) {
		mOnTabSelectListener = listener;
	}

	private void scrollToTab(final int tabIndex) {
		// An index out of range gives a null tab, and the posted runnable then scrolls nowhere.
		final View tabView = tabIndex >= 0 && tabIndex < mTabViews.size() ? getTabView(tabIndex) : null;
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		// The scroll runs in a posted runnable, so getLeft and getWidth read positions after the
		// pending layout. Example: tab left 600, strip width 1080, tab width 360 gives 600 - 360 =
		// 240, which centers the tab.
		mTabSelector = () -> {
			if (tabView != null) {
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	private void addTab(int index) {
		final CharSequence pageTitle = mAdapter.getPageTitle(index);

		final View tabView = inflate(getContext(), R.layout.stream_picker_view, null);
		// The tag is the adapter index that onClick reads back.
		tabView.setTag(index);
		tabView.setFocusable(true);
		tabView.setOnClickListener(this);

		final TextView titleView = (TextView) tabView.findViewById(R.id.textView);
		final ImageView imageView = (ImageView) tabView.findViewById(R.id.image);

		// A tab with a null title shows only its image. One with a title hides the image.
		if (pageTitle != null) {
			titleView.setText(pageTitle.toString());
			titleView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
		updateTabViewWithProgramName(index, tabView);
		// Every tab gets the same width from calcTabWidth.
		mTabLayout.addView(tabView, new LinearLayout.LayoutParams(calcTabWidth().intValue(), LayoutParams.MATCH_PARENT, 1));
		mTabViews.add(tabView);
	}

	private void addSeparator() {
		final View separatorView = new View(getContext());
		final Resources resources = getResources();
		separatorView.setBackgroundColor(resources.getColor(R.color.stream_tab_divider));

		final LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(
				resources.getDimensionPixelSize(R.dimen.streamTabSeparatorWidth), LayoutParams.MATCH_PARENT);

		separatorLayoutParams.topMargin = separatorLayoutParams.bottomMargin = resources
				.getDimensionPixelSize(R.dimen.streamTabSeparatorTobBottomMarging);
		mTabLayout.addView(separatorView, separatorLayoutParams);
	}

	/**
	 * Example: a 1080 px display and 4 tabs per screen give 1080/4, so 270 px per tab.
	 */
	private Rational calcTabWidth() {
		final int displayWidth = (int) UiUtils.getDisplayWidthPx(getContext());
		final int tabsNumber;
		tabsNumber = getTabsNumber();
		return new Rational(displayWidth, tabsNumber);
	}

	private int getTabsNumber() {
		final Resources resources = getResources();
		final int orientation = resources.getConfiguration().orientation;
		int tabsNumber;
		final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isInTablet = resources.getBoolean(R.bool.isTablet);
		// Phones use one count for both orientations. Tablets pick a portrait or a landscape
		// count.
		int numberOfTabs = R.integer.phoneNumberOfPickerItems;
		if (isInTablet) {
			numberOfTabs = isPortrait ? R.integer.tabletPortraitNumberOfPickerItems : R.integer.tabletLandscapeNumberOfPickerItems;
		}
		tabsNumber = resources.getInteger(numberOfTabs);
		return tabsNumber;
	}

	public void setDataAdapter(TabPageAdapter adapter, final CirclePageIndicator pageIndicator) {
		mPageIndicator = pageIndicator;
		mAdapter = adapter;
		mIndicatorAdapter = new IndicatorAdapter();
		// The pager is never added to the view tree. It exists only so the indicator can read its
		// page count.
		ViewPager pager = new ViewPager(getContext());
		pager.setAdapter(mIndicatorAdapter);
        if (mPageIndicator != null) {
                    // Consuming every touch keeps the indicator from being dragged. It still shows
                    // pages as the strip scrolls.
                    mPageIndicator.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    /*
                  The whole purpose of this listener is to disable scrolling
                  of the picker by dragging the pagePointer view.
                  */
                    return true;
                }
            });
                    mPageIndicator.setViewPager(pager);
                }
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds all tabs, with separators only between tabs. The last tab is added outside the
	 * loop, and only when the adapter holds at least one item.
	 */
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		// Both are cleared together so that mTabViews stays in step with the rebuilt layout.
		mTabViews.clear();

		final boolean useSeparator = getResources().getBoolean(R.bool.showStreamTabSeparator);

		final int count = mAdapter.getCount();
		for (int i = 0; i < count - 1; i++) {
			addTab(i);
			if (useSeparator) {
				addSeparator();
			}
		}
		if (count > 0) {
			addTab(count - 1);
		
			// An index at or past count is clamped to the last tab.
			if (mSelectedTabIndex >= count) {
				mSelectedTabIndex = count - 1;
			}
			setCurrentItem(mSelectedTabIndex);
		}
		requestLayout();
		// Makes the indicator recompute its page count and visibility for the new tab set.
		mIndicatorAdapter.notifyDataSetChanged();
	}

	public void setCurrentItem(int item) {
		final int tabCount = mTabViews.size();
		// The stored index is run through MathUtils.opt with bounds 0 and tabCount - 1.
		mSelectedTabIndex = MathUtils.opt(item, 0, tabCount - 1);

		for (int i = 0; i < tabCount; i++) {
			final View tabView = getTabView(i);
			// The highlight compares against the item as passed in, not the stored index.
			updateTabView(item, i, tabView);
		}
		// Runs 200 ms later and reads mSelectedTabIndex at that time, so a newer selection made in
		// between wins.
		new Handler().postDelayed(new Runnable() {
		    
            @Override
            public void run() {
                scrollToTab(mSelectedTabIndex);
                
            }
		}, 200);
		if (mPageIndicator != null) {
		    // Scroll metrics are computed here only when an indicator exists, and
		    // validatePageIndicator returns early otherwise.
		    validatePageIndicatorScrollParameters();
		}
	}

	private void updateTabView(long item, int i, final View tabView) {
		// mAdapter is cast to StreamPickerAdapter, so any other TabPageAdapter throws here.
		tabView.setContentDescription(((StreamPickerAdapter)mAdapter).get(i).getName());
		final ImageView imageView = (ImageView) tabView.findViewById(R.id.image);
		final TextView titleView = (TextView) tabView.findViewById(R.id.textView);
		final boolean isSelectedTab = i == item;
		tabView.setSelected(isSelectedTab);
		if (mAdapter.getPageTitle(i) != null) {
		    // Tabs with a title use black text when selected and red otherwise.
		    int color = isSelectedTab ? R.color.black:R.color.red;
			titleView.setTextColor(getResources().getColor(color));
		}
		String url = null;
		if (isSelectedTab) {
			url = mAdapter.getActiveIcon(i);
		} else {
			url = mAdapter.getInactiveIcon(i);
		}
		if (url != null) {
			// The image name from the URL, lowercased, is looked up as a bundled drawable.
			final String resourceName = UrlUtils.getImageName(url).toLowerCase(Locale.getDefault());
            final int resId = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());

            // getIdentifier returns 0 when no bundled drawable has that name. The image is then
            // fetched by URL and set when the callback delivers the bitmap.
            if (resId == 0) {
                DrawableCache.fetchDrawble(url, new DrawableCache.DrawableHandler() {

                            @Override
                            public void handle(Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            } else {
                imageView.setImageResource(resId);
            }
		}
	}

	private View getTabView(int position) {
		return mTabViews.get(position);
	}

	/**
	 * mMaxScrollLength is the absolute gap between the display width and the children's total
	 * width. Tabs are counted at tab width and separators at separator width.
	 */
	private void validatePageIndicatorScrollParameters() {
        final int count = mTabViews.size();
        final int separatorCount = mTabLayout.getChildCount() - count;
        mDisplayWidthDpi = (int) UiUtils.getDisplayWidthPx(getContext());
        // Example: 6 tabs of 270 px and 5 separators of 2 px give 1630. With a 1080 px display,
        // mMaxScrollLength is 550.
        int widthDpi = calcTabWidth().intValue() * count
                + separatorCount * getResources().getDimensionPixelSize(R.dimen.streamTabSeparatorWidth);
        mMaxScrollLength = Math.abs(mDisplayWidthDpi - widthDpi);
    }

	private void validatePageIndicator(final int scrollX) {
        if (mPageIndicator == null || mPageIndicator.getVisibility() != View.VISIBLE)
            return;
        // Pages are display-width steps, and the page is scrollX rounded to the nearest step.
        // Example: display 1080, scrollX 300, max 550. 300 + 540 < 1080 and the remainder is
        // nonzero, so this branch gives 840/1080 + 300/550 = 0.
        if ((scrollX % mDisplayWidthDpi) + (mDisplayWidthDpi / 2) < mDisplayWidthDpi && (scrollX % mDisplayWidthDpi != 0)) {
            mPageIndicator.setCurrentItem((scrollX + (mDisplayWidthDpi / 2)) / mDisplayWidthDpi + (scrollX / mMaxScrollLength));
        } else {
            mPageIndicator.setCurrentItem((scrollX + (mDisplayWidthDpi / 2)) / mDisplayWidthDpi);
        }
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The absolute value of l is passed, so the page is computed from a non-negative offset.
		validatePageIndicator(Math.abs(l));
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void onClick(View v) {
		// A missing tag fails the assertion, so only views built by addTab should be registered
		// here.
		final Integer tag = (Integer) v.getTag();
		LangUtils.assertion(tag != null, "The tab view is not initialized properly");
		final int itemIndex = tag;
		// A listener that returns true consumes the click, and the selection stays unchanged.
		if (!performUserClick(itemIndex)) {
			switchTab(itemIndex);
		}
	}

	private void switchTab(final int itemIndex) {
		// Clicking the selected tab does nothing, so the select listener fires only on a real
		// change.
		if (mSelectedTabIndex == itemIndex) {
			return;
		}
		setCurrentItem(itemIndex);
		final OnTabSelectListener onTabSelectListener = mOnTabSelectListener;
		if (onTabSelectListener != null) {
			onTabSelectListener.onTabSelect(itemIndex);
		}
	}

	private boolean performUserClick(final int item) {
		final OnTabClickListener onTabClickListener = mOnTabClickListener;
		return onTabClickListener != null && onTabClickListener.onTabClick(item);
	}
	
    private void updateTabViewWithProgramName(int index, final View tabView) {
        TextView programName = (TextView) tabView.findViewById(R.id.programNameTextView);
        // When the flag is on, the name is shown and either scrolls as a marquee or is cut off
        // with an ellipsis at the end.
        if (getResources().getBoolean(R.bool.showProgramNameInStreamPicker)) {
            programName.setVisibility(VISIBLE);
            programName.setText(mAdapter.getProgramName(index));
            if (getResources().getBoolean(R.bool.programScrollingMarquee)) {
                programName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else {
                programName.setEllipsize(TextUtils.TruncateAt.END);
            }
        } else {
            programName.setVisibility(GONE);
        }
    }

    /**
     * The timer runs on its own thread, so each update is posted to the main thread handler before
     * it touches views. The timer is cancelled when the view is detached from its window.
     */
    private void runProgramNameUpdater() {
        mProgramNameTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        updatePrograms();
                        
                    }
                });
            }
        };
        // The first run comes after one period, then one every period.
        mProgramNameTimer.schedule(timerTask, UPDATE_DATA_TIME, UPDATE_DATA_TIME);
    }

    private void updatePrograms() {
        // Counts the tabs only (the layout's children include the separators).
        final int tabCount = mTabViews.size();
        for (int i = 0; i < tabCount; i++) {
            final View tabView = getTabView(i);
            TextView programName = (TextView) tabView.findViewById(R.id.programNameTextView);
            programName.setText(mAdapter.getProgramName(i));
            
        }
    }

    private class IndicatorAdapter extends PagerAdapter {
	    
	    @Override
        public int getCount() {
            // Example: 6 tabs of 270 px on a 1080 px display give 1620/1080 = 1.5, rounded up to 2
            // pages.
            int displayWidth = (int) UiUtils.getDisplayWidthPx(getContext());
            Rational tabOverAllWidthRatio = calcTabWidth().multiply(mAdapter.getCount());
            int pageQuantity = (int) Math.ceil(tabOverAllWidthRatio.divide(displayWidth).floatValue());
            boolean showIndicator = getResources().getBoolean(R.bool.showStreamPickerIndicator);
            if (mPageIndicator != null) {
                // The indicator is hidden when everything fits on one page or the resource flag
                // turns it off.
                boolean visibility = pageQuantity <= 1 || !showIndicator;
                mPageIndicator.setVisibility(visibility ? View.GONE : View.VISIBLE);
            }
            return pageQuantity;

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return false;
        }
	    
	}

    public void setSelectedTabIndex(int selectedTabIndex) {
        // Stored without bounds. notifyDataSetChanged later lowers any value at or past the tab
        // count to the last tab.
        mSelectedTabIndex = selectedTabIndex;
    }

}
