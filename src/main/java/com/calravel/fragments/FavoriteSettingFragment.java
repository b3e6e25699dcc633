/*
 * Edits one station's favorite settings: a tabbed station picker, an on/off switch and a spinner
 * of layout positions. Selecting a station loads its FavoriteManger into mManager and sets the
 * switch and spinner from it. The switch and spinner listeners write straight back to mManager.
 * onCreateView selects the starting station before returning, so mManager is set before any
 * listener can run.
 */
package com.calravel.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.CirclePageIndicator;
import com.calravel.component.PagedTabsView;
import com.calravel.component.TabPageAdapter;
import com.calravel.model.FavoriteManger;
import com.calravel.model.entity.StationGroup;
import com.calravel.rbm.data.Station;

/**
 *Fragment for showing list of all Stations;
 * Controls If: switch on/off; spinner navigation; save (on/off) and (levelPosition) and transfer it to FavoriteManger
 * OnCheckedChange resend current on/off position to FavoriteManger
 * spinner OnItemSelected resend current level position to FavoriteManger
 * onStationSelect on new station selected gets FavoriteManger for it
 */
public class FavoriteSettingFragment extends BaseFragment implements NestedStationPickerController.OnStationSelectListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
		private Switch mSwitch;
		private Spinner mSpinner;
		private FavoriteManger mManager;
	
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			getActionBar().setTitle(activity.getTitle());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_favorite_settings, container, false);

			StationGroup parent = getModel().getStationGroup();
			TabPageAdapter tabAdapter = new StreamPickerAdapter(parent.getFirstLevelStations(), true);

			PagedTabsView pagedTabsView = (PagedTabsView) Ui.findView(view, R.id.indicator);
			CirclePageIndicator pageIndicator = (CirclePageIndicator) Ui.findView(view, R.id.pageIndicator);

			// The tab strip is hidden when there is at most one first-level station.
			pagedTabsView.setVisibility(tabAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
			pagedTabsView.setDataAdapter(tabAdapter, pageIndicator);
			// The saved tab index is passed to MathUtils.opt with bounds 0 and the group's last
			// index; the same index chooses the first station below.
			int startIndex = MathUtils.opt(
					App.getSettings().getSelectedTabStationIndex(), 0, parent.getTotalCount() - 1);
			NestedStationPickerController stationPickerController = new NestedStationPickerController(
					pagedTabsView, parent, startIndex);

			stationPickerController.setListener(this);

			mSwitch = (Switch) Ui.findView(view, R.id.on_off);
			mSpinner = (Spinner) Ui.findView(view, R.id.spinner);

			mSwitch.setOnCheckedChangeListener(this);
			mSpinner.setOnItemSelectedListener(this);

			// The station at the picker's starting index is loaded so the controls match the tab
			// first shown.
			Station currentStation = parent.get(startIndex);
			onStationSelect(currentStation);
			return view;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	
		@Override
		public void onStationSelect(Station station) {
            mManager = getModel().getFavoriteManger(station);
			// setChecked calls onCheckedChanged only when the state changes, and the value written
			// back is the one just read.
			mSwitch.setChecked(mManager.isEnabled());
		
			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(
					mSpinner.getContext(), android.R.layout.simple_spinner_item);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
			int levelsInStation = station.getStationLayouts().size();
			// One more entry than layouts, e.g. a station with 3 layouts gives entries 0, 1, 2 and
			// 3.
			int count = levelsInStation + 1;

			for (int i = 0; i < count; ++i) {
				adapter.add(i);
			}

			mSpinner.setAdapter(adapter);
            // The saved position is clamped to the spinner's entries, 0 through layouts (as the
            // model clamps it when placing the favorites row).
            mSpinner.setSelection(MathUtils.opt(mManager.getLayoutPosition(), 0, levelsInStation));
		}
	
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			// Writes to the manager of the station selected last.
			mManager.setEnabled(checked);
		}
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// The spinner position equals the entry value, since entries run from 0 upward.
			mManager.setLayoutPosition(position);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// 0 leaves the menu as it is, -1 empties it, and any other id replaces it with that
			// menu resource.
			int menuId = getMenuRes();
			
			if (menuId != 0) {
				menu.clear();
				
				if (menuId != -1) {
					inflater.inflate(menuId, menu);
				}
			}
		}
	
		/**
		 * Returns -1, so this screen shows an empty menu; a subclass can return its own menu id
		 * instead.
		 */
		protected int getMenuRes() {
			return -1;
		}
	}
