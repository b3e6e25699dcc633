/*
 * Lists member-card benefits for one tab and category, loading them through a MemberCardFeed that
 * reports back via onMemberCardFeedLoadingFinished. onStart reloads every time the fragment
 * starts: the All tab loads directly, the Nearby tab first obtains location permission and one
 * location fix, and the other tabs load nothing. The search action view replaces the feed with a
 * text-filtered load on each change, and collapsing it reloads with an empty query. Permission and
 * location subscriptions are kept in mRequests and disposed in onStop, so a pending request is
 * dropped when the fragment stops.
 */
package com.calravel.memberBenefits;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.location.LocationProvider;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.memberBenefits.adapters.MemberCardAdapter;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class MemberBenefitsBrowseFragment extends BaseFragment implements MemberBenefitsFeedListener {
	public static final String EXTRA_TAB = "tab";
	private static final String TAG = MemberBenefitsBrowseFragment.class.getSimpleName();
	/**
	 * Holds only the permission and location subscriptions; clear() disposes them but leaves the
	 * container usable for the next onStart.
	 */
	private final CompositeDisposable mRequests = new CompositeDisposable();
	private final SearchQueryTextListener onQueryTextListener = new SearchQueryTextListener();
	private final SearchQueryExpandListener onSearchExpandListener = new SearchQueryExpandListener();
	/**
	 * Each load or search cancels the previous feed before creating a new one bound to this
	 * fragment.
	 */
	private MemberCardFeed memberCardFeed;
	private ProgressBar progressBar;
	private MemberCardAdapter memberCardAdapter;
	private ListView listView;
	private String mCategoryCode;
	private View footer;
	private Tabs mTab;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_member_benefits_browse, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle args = getArguments();
		// The tab argument must be the exact name of a Tabs constant; valueOf throws for any other
		// string or for a missing argument.
		mTab = Tabs.valueOf(args.getString(EXTRA_TAB));
		mCategoryCode = args.getString("categoryCode");
		progressBar = findView(R.id.progress_bar);
		listView = findView(R.id.memberBenefitsList);
		// Inflated once and reused, so the same footer instance can be added and removed in
		// onMemberCardFeedLoadingFinished.
		footer = View.inflate(getContext(), R.layout.video_footer, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		loadListViewData();
	}

	@Override
	public void onStop() {
		super.onStop();
		mRequests.clear();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Removing existing items leaves this fragment's menu with just the search item.
		menu.clear();
		addSearch(menu, getString(R.string.search_hint), onQueryTextListener, onSearchExpandListener);
	}

	private void addSearch(final Menu menu, final CharSequence queryHint, final SearchView.OnQueryTextListener l, final MenuItemCompat.OnActionExpandListener expandListener) {
		final SearchView searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setQueryHint(queryHint);
		searchView.setOnQueryTextListener(l);

		final MenuItem item = menu.add(getString(R.string.member_benefits_search));
		item.setIcon(R.drawable.abc_ic_search_api_material);

		item.setActionView(searchView);
		// With COLLAPSE_ACTION_VIEW the search view expands from the icon, and collapsing it
		// reaches SearchQueryExpandListener.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItemCompat.setOnActionExpandListener(item, expandListener);
	}


	/**
	 * Passes empty coordinate strings, as the All tab does, and does not show the progress bar;
	 * any exception is logged rather than thrown.
	 */
	void performSearchBenefits(final String searchText) {
		try {
			if (memberCardFeed != null) {
				memberCardFeed.cancel();
			}
			memberCardFeed = new MemberCardFeed(this);
			memberCardFeed.loadBusiness("", "", mCategoryCode, searchText);
		} catch (final Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Unable to perform search", e);
		}
	}

	public enum Tabs {All, Promotion, Nearby, MostLiked}

	public void loadListViewData() {

		// Emptying the current adapter clears the visible list at once, before new results arrive.
		if (memberCardAdapter != null) {
			memberCardAdapter.clear();
		}

		try {
			showProgress();
			if (memberCardFeed != null) {
				memberCardFeed.cancel();
			}
			memberCardFeed = new MemberCardFeed(this);
			// Promotion and MostLiked have no load branch, so they only hide the progress bar and
			// the list stays empty.
			if (mTab == Tabs.All) {
				memberCardFeed.loadBusiness("", "", mCategoryCode);
			} else if (mTab == Tabs.Nearby) {
				loadNearbyBenefits();
			} else {
				hideProgress();
			}

		} catch (final Exception e) {
			Log.e(TAG, "Unable to get business url", e);
		}

	}

	/**
	 * Nearby runs in three asynchronous steps: permission, then the first location
	 * LocationProvider emits, then a feed load at that position. A failure in either of the first
	 * two hides progress and shows the location-not-available message.
	 */
	private void loadNearbyBenefits() {
		mRequests.add(Permissions.locations().on(requireActivity())
				.subscribe(this::onPermissionGranted, this::onPermissionFail));
	}

	private void onPermissionGranted() {
		requestLocation();
	}

	private void onPermissionFail(final Throwable e) {
		hideProgress();
		showEmptyMessageOrGone(getString(R.string.member_benefits_location_not_available));
	}

	private void requestLocation() {
		final Disposable request = LocationProvider.locations(getActivity())
				.firstElement()
				.subscribe(this::onLocationFound, this::onLocationError);
		mRequests.add(request);
	}

	private void onLocationFound(final Location location) {
		// Coordinates reach the feed as decimal strings from String.valueOf, so 52.52 is passed as
		// "52.52".
		memberCardFeed.loadBusiness(String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()), mCategoryCode);
	}

	private void onLocationError(final Throwable throwable) {
		hideProgress();
		showEmptyMessageOrGone(getString(R.string.member_benefits_location_not_available));
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMemberCardFeedLoadingFinished(ArrayList<MemberCardBenefit> memberCardBenefits) {
		// The callback can arrive after the fragment has detached; without an activity there is
		// nothing to build the adapter with, so the result is dropped.
		if (getActivity() == null) {
			return;
		}

		//Remember the scroll position to restore it after the adapter is replaced
		final int currentPosition = listView.getFirstVisiblePosition();
		// The adapter is detached while the footer is changed, since older ListView versions
		// accept a new footer only while no adapter is set; it is attached again below.
		listView.setAdapter(null);

		// At 50 or more results the footer is added if absent, and below 50 it is removed; e.g. 50
		// items show it and 49 remove it.
		if (memberCardBenefits.size() >= 50) {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footer);
			}
		} else {
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footer);
			}
		}
		// A new adapter is built when none exists or the feed reports isFirst; otherwise the
		// results are appended to the existing adapter.
		if (memberCardAdapter == null || memberCardFeed.isFirst()) {
			memberCardAdapter = new MemberCardAdapter(getActivity(), memberCardBenefits);
		} else {
			memberCardAdapter.addBusiness(memberCardBenefits);
		}
		if (mTab == Tabs.Nearby) {
			memberCardAdapter.sortByDistance();
		}
		listView.setAdapter(memberCardAdapter);
		// Rebuilt on every result so the listener holds the current feed.
		listView.setOnItemClickListener(new OnBenefitClickListener(memberCardFeed, "MemberCard Browse Business View"));
		hideProgress();

		// && binds before ||, so the empty view shows when the adapter holds nothing, or when this
		// batch's first entry has status "failed" in any letter case; a batch whose first item
		// reads "FAILED" hides the list even if it has other items.
		if (memberCardAdapter.getCount() == 0 || LangUtils.isNotEmpty(memberCardBenefits) && memberCardBenefits.get(0).status.equalsIgnoreCase("failed")) {
			listView.setVisibility(View.GONE);
			showEmptyView();
		} else {
			listView.setVisibility(View.VISIBLE);
			hideEmptyView();
		}

		//Restore position of list view
		listView.setSelection(currentPosition);
	}

	private void hideEmptyView() {
		showEmptyMessageOrGone(null);
	}

	private void showEmptyView() {
		showEmptyMessageOrGone(getString(R.string.member_benefits_no_businesses_found));
	}

	/**
	 * Skipped when the fragment has no view, as after its view has been destroyed.
	 */
	private void showEmptyMessageOrGone(CharSequence message) {
		View view = getView();
		if (view != null) {
			Ui.setTextOrGone(view, R.id.noBusinessTextView, message);
		}
	}

	private class SearchQueryExpandListener implements MenuItemCompat.OnActionExpandListener {
		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			// Returning true lets the item collapse; the reload uses an empty search text.
			performSearchBenefits("");
			return true;
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}
	}

	private class SearchQueryTextListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String query) {
			if (LangUtils.isEmpty(query)) {
				return false;
			}
			performSearchBenefits(query);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Every non-empty change starts a new search and cancels the previous feed, so typing
			// "cafe" issues four loads; clearing the text returns false and keeps the last results
			// until the view collapses.
			if (newText.length() > 0) {
				performSearchBenefits(newText);
				return true;
			} else {
				return false;
			}
		}
	}
}
