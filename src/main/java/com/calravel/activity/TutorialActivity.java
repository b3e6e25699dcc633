/*
 * Shows the first-start tutorial as swipeable pages. It always shows a "tutorial_screen" page,
 * plus one page for each numbered "_portrait" drawable found in sequence. Taps move to the next
 * page, and a tap or a leftward swipe on the last page leaves. Every exit, including the skip
 * button, goes through onBackPressed, which clears the first-start flag that MainActivity checks
 * before launching this screen.
 */
package com.calravel.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.component.CirclePageIndicator;
import com.calravel.fragments.TutorialFragment;
import com.calravel.utils.SavedValues;

import java.util.ArrayList;

/**
 * After first start shows a few screens
 */
public class TutorialActivity extends BaseActivity {

    private ViewPager mViewPager;
    private ArrayList<Fragment> mFragments;
    /**
     * X position of the last ACTION_DOWN, compared against the matching ACTION_UP to tell a tap
     * from a swipe.
     */
    private float xDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        initViewPager();

        findViewById(R.id.skipTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViewPager() {
        mFragments = new ArrayList<>();
        TutorialFragment fragment = TutorialFragment.create("tutorial_screen");
        mFragments.add(fragment);

        // Probes "tutorial_screen1_portrait", "tutorial_screen2_portrait" and so on until
        // getIdentifier returns 0. If only 1 and 2 exist, the pager gets three pages.
        int i = 1;
        while (getResources().getIdentifier("tutorial_screen" + i + "_portrait", "drawable", getPackageName()) != 0) {
            fragment = TutorialFragment.create("tutorial_screen" + i);
            mFragments.add(fragment);
            i++;
        }

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(0);
        mViewPager.setOffscreenPageLimit(2);

        final CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(mViewPager, 0);
        // With a single page there is nothing to indicate, so the dots are hidden.
        if (mFragments.size() <= 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        xDown = event.getX();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // Less than 20 px of horizontal travel counts as a tap. It is consumed by
                        // returning true, so the pager does not also handle it.
                        if (Math.abs(xDown - event.getX()) < 20) {
                            if (mViewPager.getCurrentItem() < mFragments.size() - 1) {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            } else {
                                onBackPressed();
                            }
                            return true;
                        } else if (xDown - event.getX() > 50 && mViewPager.getCurrentItem() == mFragments.size() - 1) {
                            onBackPressed();
                        }
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag here covers the skip button, taps and swipes alike, so the tutorial is
        // not launched again.
        SavedValues.setFirstStart(false);
        super.onBackPressed();
    }

    /**
     * Serves the prebuilt fragments by list position, so the page count always matches mFragments.
     */
    private class FragmentPageAdapter extends FragmentStatePagerAdapter {

        public FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
