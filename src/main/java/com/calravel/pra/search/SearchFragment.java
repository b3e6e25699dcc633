/*
 * Runs the search screen: a keyword field in the action bar, a paged result list, and an optional
 * toggle group that restricts results to this station. SearchViewModel is observed from onCreate
 * with the fragment as owner. Submitted queries, clear clicks and toggle changes go to the view
 * model, and results, the loading flag and the filter mode come back through those observers.
 * While loading is true, a blocking progress dialog is shown.
 */
package com.calravel.pra.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.common.base.MoreObjects;
import com.calravel.R;
import com.calravel.adapters.stationlayout.OnSegmentClickHelper;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.utils.DialogUtils;

public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    @SuppressWarnings("unused")
	private static final String TAG = SearchFragment.class.getSimpleName();

	private final SearchResultAdapter adapter = new SearchResultAdapter();
	/**
	 * Held in a field so that the same listener instance can be removed and re-added around
	 * programmatic checks in updateToggleGroup.
	 */
	private final MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener = this::setStationToggle;

	private ProgressDialog progressDialog;
	private SearchView searchView;
	private MaterialButtonToggleGroup toggleGroup;

	private SearchViewModel vm;

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		vm = ViewModelProviders.of(this).get(SearchViewModel.class);
		// The owner is the fragment, not its view, so these observers can fire while no view
		// exists; updateToggleGroup therefore checks toggleGroup for null.
		vm.getSearchResults().observe(this, this::updateList);
		vm.getLoading().observe(this, this::displayProgress);
		vm.stationFilter().observe(this, this::updateToggleGroup);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);

		final RecyclerView list = v.findViewById(R.id.list);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL);
		itemDecoration.getDrawable().setColorFilter(Res.color(R.color.search_item_divider), PorterDuff.Mode.SRC);
		list.addItemDecoration(itemDecoration);
		list.setAdapter(this.adapter);

		// A bare StationLayout carrying only the search title is passed to the click helper for
		// every result.
		final StationLayout layout = new StationLayout();
		layout.setHeaderTitle(Res.str(R.string.menu_search_title));
		adapter.setOnItemClickListener(s -> OnSegmentClickHelper.handleSegmentClick(getContext(), layout, s));

		this.toggleGroup = v.findViewById(R.id.toggles);

		return v;
	}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Metrics.getInstance().sendMetrics(requireActivity(), Action.Type.UserAction, Action.User.SelectSearch, 1);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle(R.string.menu_search_title);
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		// Clearing first drops any items already in the menu before the search menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.search_menu, menu);

		//将搜索框放到ActionBar中
		ActionBar actionBar = getActionBar();
		Context context = actionBar == null ? requireContext() : actionBar.getThemedContext();
		 searchView = new SearchView(context);
		searchView.setQueryHint(getString(R.string.enter_keywords_hint));
		searchView.setOnQueryTextListener(this);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem.setIcon(R.drawable.abc_ic_search_api_material);
		searchItem.setActionView(searchView);
		// COLLAPSE_ACTION_VIEW combined with expandActionView opens the search field as soon as
		// the menu is built.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchItem.expandActionView();

		// The close button is replaced: it empties the field without submitting and resets the
		// view model's keywords to empty, which yields an empty result list.
		searchView.findViewById(R.id.search_close_btn).setOnClickListener(view -> {
			if (vm != null) {
				searchView.setQuery("", false);
				vm.onSearchClearClicked();
			}
		});
	}

    @Override
    public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the default handling; a search runs only on submit.
		return false;
	}

    @Override
    public boolean onQueryTextSubmit(String query) {
		onSearchSubmit(query);
		return true;
	}

	/**
	 * Only the newly checked button matters, so the uncheck event of the other button is ignored;
	 * any id other than the station toggle selects ALL.
	 */
	private void setStationToggle(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
		if (isChecked)
			vm.setStationFilter(checkedId == R.id.toggle_search_station
					? SearchViewModel.Toggles.THIS_STATION
					: SearchViewModel.Toggles.ALL);
	}

	private void updateToggleGroup(SearchViewModel.Toggles displaying) {
		if (toggleGroup == null)
			return;

		if (displaying == SearchViewModel.Toggles.HIDE) {
			Ui.setDisplaying(toggleGroup, false);
			// In HIDE mode no listener stays attached, so the hidden group cannot change the
			// filter.
			toggleGroup.clearOnButtonCheckedListeners();
		} else {
			Ui.setDisplaying(toggleGroup, true);
			// The listener is detached before check() so that setting the button in code does not
			// call setStationFilter and start another search.
			toggleGroup.removeOnButtonCheckedListener(toggleListener);
			toggleGroup.check(displaying == SearchViewModel.Toggles.THIS_STATION
					? R.id.toggle_search_station
					: R.id.toggle_search_all);
			toggleGroup.addOnButtonCheckedListener(toggleListener);
		}
	}

	private void updateList(PagedList<Segment> list) {
		this.adapter.submitList(list);
	}

	private void displayProgress(boolean displaying) {
		if (displaying)
			showProgress();
		else
			hideProgress();
	}

	private void onSearchSubmit(String query) {
		vm.setKeywords(query);
		// Focus leaves the field once the query has been handed to the view model.
		searchView.clearFocus();
	}

	@SuppressWarnings("deprecation")
	private void showProgress() {
		// Any earlier dialog is dismissed first, so the field holds at most one dialog.
		hideProgress();
		this.progressDialog = DialogUtils.showProgressDialog(getActivity());
	}

	private void hideProgress() {
		if ( this.progressDialog != null ) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps a loading dialog from outliving the fragment.
		hideProgress();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).toString();
	}
}
