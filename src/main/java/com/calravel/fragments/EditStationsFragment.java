/*
 * Lets the user reorder, add and delete live stations in a drag-and-drop list. After each change
 * it writes the station id list to settings and sets LiveFragment.updateStationsTable. New
 * stations come back from AddStationActivity through onActivityResult, and reordering arrives
 * through onDrop. Deletion runs in a contextual action mode: the first selected row starts it, and
 * clearing the last selection or pressing delete ends it. onDestroyActionMode then clears the
 * selection and the mode field.
 */
package com.calravel.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.MainActivity;
import com.calravel.app.BaseFragment;
import com.calravel.component.DragAndDropAdapter;
import com.calravel.component.DragAndDropListView;
import com.calravel.component.DragListener;
import com.calravel.component.DropListener;
import com.calravel.configuration.SettingsProvider;
import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

public class EditStationsFragment extends BaseFragment implements 
        AdapterView.OnItemClickListener,
        DropListener,
        DragListener {
    /**
     * Request code that onActivityResult checks to recognise the add-station result.
     */
    private static final int ADD_STATION_REQUEST = 1;
    /**
     * Set only while the contextual action mode is shown; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;
    private DragAndDropListView mListView;
    private DragAndDropAdapter mAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_stations_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(getString(R.string.edit_stations_fragment_title));

        mListView = (DragAndDropListView) findView(R.id.edit_live_stations);
        mListView.setOnItemClickListener(this);
        mListView.setDropListener(this);
        mListView.setDragListener(this);

        // The adapter gets one row layout, whose edit_station_name view shows each station, and
        // the model's live stations.
        mAdapter = new DragAndDropAdapter(getActivity(),new int[]{ R.layout.edit_station_item},
                new int[]{ R.id.edit_station_name }, getModel().getLiveStations());

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items other parts of the screen put in the menu, so only this screen's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.edit_stations_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addStation = menu.findItem(R.id.menu_add_stations);

        Drawable drawable = addStation.getIcon();
        // mutate() gives this icon its own drawable state, so the color filter does not tint other
        // uses of the same icon resource.
        drawable = drawable.mutate();
        // MULTIPLY tints the icon with the action bar icon color.
        drawable.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        addStation.setIcon(drawable);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_add_stations:
                Intent intent = AddStationActivity.getIntent(getActivity());
                startActivityForResult(intent, ADD_STATION_REQUEST);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes fall through to the superclass.
        if (requestCode == ADD_STATION_REQUEST && resultCode == Activity.RESULT_OK) {
            Station selectedStation = AddStationActivity.getSelectedStation(data);
            DragAndDropAdapter adapter = (DragAndDropAdapter) mListView.getAdapter();

            // A null result or a station already in the list changes nothing, so no station
            // appears twice.
            if (selectedStation != null && !adapter.contains(selectedStation)) {
                adapter.add(selectedStation);

                // Copies the saved ids into a new list so it can be extended before being written
                // back.
                List<Integer> allStationIds = new ArrayList<Integer>(App.getSettings().getAllStationIds());

                // Appends the id only if it is missing, e.g. saved ids [3, 7] plus station 9
                // become [3, 7, 9].
                if (!allStationIds.contains(selectedStation.getId())) {
                    allStationIds.add(selectedStation.getId());
                    App.getSettings().setAllStationIds(allStationIds);
                }

                LiveFragment.updateStationsTable = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A tap toggles the row's selection instead of opening the station.
        onListItemSelect(i);
    }

    @Override
    public void onDrag(int x, int y, ListView listView) {
    }

    @Override
    public void onDrop(int from, int to) {
        ListAdapter adapter = mListView.getAdapter();
        
        // If the list's adapter is not a DragAndDropAdapter, the drop is ignored and nothing is
        // saved.
        if (adapter instanceof DragAndDropAdapter) {
            ((DragAndDropAdapter) adapter).onDrop(from, to);
            // Redraws the visible rows so they show the new order.
            mListView.invalidateViews();

            LiveFragment.updateStationsTable = true;

            List<Station> liveStations = getModel().getLiveStations();
            // Collections2.transform gives a lazy view of ids; copying it into an ArrayList saves
            // the ids in the current order of the model's live stations, replacing the stored
            // order.
            List<Integer> stationIds = new ArrayList<Integer>(Collections2.transform(liveStations, new Function<Station, Integer>() {
                @Override
                public Integer apply(Station station) {
                    return station.getId();
                }
            }));
            App.getSettings().setAllStationIds(stationIds);
        }
    }

    @Override
    public void onStartDrag(View itemView) {
        // Hides the row being dragged; onStopDrag shows it again, and checks for null because it
        // may get no view.
        itemView.setVisibility(View.GONE);
    }

    @Override
    public void onStopDrag(View itemView) {
        if (itemView != null) {
            itemView.setVisibility(View.VISIBLE);
        }
    }
    
    private void onListItemSelect(int i) {
        mAdapter.toggleSelection(i);

        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
        
        // The mode starts on the first selection and is finished when the last selection is
        // cleared.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = ((MainActivity) getActivity()).startActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // Title is the selected count followed by the string resource, e.g. 2 and the suffix.
            mActionMode.setTitle(mAdapter.getSelectedCount() + getString(R.string.edit_stations_fragment_selected));
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_edit_stations_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only delete is handled here; other items return false.
            if (item.getItemId() != R.id.menu_delete) {
                return false;
            }

            List<Integer> allStationIds;
            final SettingsProvider settings = SettingsProvider.getInstance();
            
            // The cast throws ClassCastException unless getAllStationIds returns an ArrayList.
            allStationIds = (ArrayList<Integer>) settings.getAllStationIds();

            SparseBooleanArray selected = mAdapter.getSelectedIds();
            // Goes from the last selected position to the first, so removing a later row leaves
            // earlier positions valid; with rows 1 and 3 selected, row 3 is removed first and row
            // 1 still names the same station.
            for (int i = selected.size() - 1; i >= 0; --i) {
                if (selected.valueAt(i)) {
                    Station selectedItem = mAdapter.getItem(selected.keyAt(i));
                    
                    if (allStationIds.contains(selectedItem.getId())) {
                        // The Integer cast picks remove(Object); without it an id of 5 would
                        // remove the element at index 5.
                        allStationIds.remove((Integer) selectedItem.getId());
                    }

                    mAdapter.remove(selectedItem);
                }
            }
            
            // Settings are written once, after every selected station is removed.
            settings.setAllStationIds(allStationIds);
            mAdapter.notifyDataSetChanged();

            LiveFragment.updateStationsTable = true;

            // Finishing the mode calls onDestroyActionMode, which clears the selection.
            mode.finish();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the field lets the next selection start a new action mode.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }
}
