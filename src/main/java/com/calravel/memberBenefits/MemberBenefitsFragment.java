/*
 * Shows member benefits as a row of tabs, each putting its own child fragment into the tab_content
 * container. onActivityCreated builds the tabs and tags each one with a Tab value. Choosing a tab
 * goes through onTabSelected to selectTab, which swaps in the fragment that mFragments returns for
 * that Tab. The map builds each tab's fragment the first time it is asked for and returns that
 * same instance from then on, so switching back to a tab re-adds the fragment it had before. On
 * the very first visit the info page also opens, and a flag in SavedValues stops it from opening
 * again.
 */
package com.calravel.memberBenefits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.calravel.R;
import com.calravel.fragments.BaseBookmarkFragment;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.utils.SavedValues;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class MemberBenefitsFragment extends BaseBookmarkFragment implements TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
    public static final String TAG = MemberBenefitsFragment.class.getSimpleName();

    /**
     * Holds at most one fragment per Tab, built on first lookup. The map is unmodifiable, and its
     * instances live as long as this fragment does.
     */
    private final Map<Tab, Fragment> mFragments = Tab.createLazyMap();

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_member_benefits, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Metrics.getInstance().sendMetrics(getActivity(), Action.Type.UserAction, Action.User.SelectMemberBenefits, 1);

        getActionBar().setTitle(R.string.menu_member_benefits_title);

        TabLayout tabLayout = findView(R.id.tabs);
        // The listener is set before any tab is added. Adding BROWSE with selected=true then fires
        // onTabSelected, and that loads the first content.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.member_benefits_nearby)).setTag(Tab.NEARBY), false);
        // BROWSE is the tab selected at start, even though NEARBY sits first in the row.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.member_benefits_browse)).setTag(Tab.BROWSE), true);
        // FEATURED is added only when the resource flag is true. Because the map is lazy, its
        // fragment is never built when the tab is missing.
        if (getResources().getBoolean(R.bool.memberBenefitsShowFeatured)) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.member_benefits_featured)).setTag(Tab.FEATURED));
        }
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.member_benefits_suggest)).setTag(Tab.SUGGEST));


        // The flag is set right after the page is shown, so the info page opens once across
        // launches.
        if (!SavedValues.getMemberCardShowed()) {
            MemberBenefitsWebActivity.showInfoPage(this);
            SavedValues.setMemberCardShowed(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes every item already in the menu, so this screen adds no options items of its own.
        menu.clear();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (getActivity() != null) {
            // A tab with no tag falls back to BROWSE. Nothing happens while the fragment is
            // detached from an activity.
            selectTab(tab.getTag() == null ? Tab.BROWSE : (Tab) tab.getTag());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * replace removes the fragment now in the container and adds the stored instance for the tab.
     * The commit is queued and does not run at once. The tab fragments live in this fragment's
     * child manager, so they go and come back with this fragment's view.
     */
    private void selectTab(Tab tab) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_content, mFragments.get(tab))
                .commit();
    }

    /**
     * Each constant is a Supplier whose get() builds a new fragment every time it is called.
     * Caching to one instance happens only in createLazyMap.
     */
    private enum Tab implements Supplier<Fragment> {
        NEARBY {
            @Override
            public Fragment get() {
                return new MemberBenefitsNearByFragment();
            }
        },BROWSE {
            @Override
            public Fragment get() {
                return new MemberBenefitsCategoryFragment();
            }
        },FEATURED {
            @Override
            public Fragment get() {
                return new MemberBenefitsFeaturedFragment();
            }
        },SUGGEST {
            @Override
            public Fragment get() {
                return new MemberBenefitsSuggestFragment();
            }
        };

        static Map<Tab, Fragment> createLazyMap() {
            final Map<Tab, Supplier<Fragment>> fragments = new EnumMap<>(Tab.class);
            for (Tab key : values()) {
                fragments.put(key, Suppliers.memoize(key));
            }

            // transformValues gives a live view that calls the memoized supplier on each get. For
            // example, the first get(NEARBY) builds a MemberBenefitsNearByFragment and every later
            // get returns that same object.
            return Collections.unmodifiableMap(Maps.transformValues(fragments, Suppliers.<Fragment>supplierFunction()));
        }
    }
}
