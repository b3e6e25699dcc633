/*
 * The list is built in code as an ArrayAdapter over three string resources. A tap passes the row
 * position to onEntrySelected, which either starts the account settings activity or asks
 * MainActivity to switch to the station editor or the favorites fragment. onActivityCreated resets
 * the action bar to a plain titled bar, and onCreateOptionsMenu empties the menu.
 */
package com.calravel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.calravel.R;
import com.calravel.activity.AccountSettingsActivity;
import com.calravel.activity.MainActivity;
import com.calravel.app.BaseFragment;
import com.calravel.pma.app.navigation.NavigationRequest;

/**
 * Settings menu screen: a list leading to the account settings, the station list editor and the
 * favorites settings.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView listView = new ListView(inflater.getContext());
        // The order here must match the cases in onEntrySelected: position 0 is account settings,
        // 1 is editing stations and 2 is favorites.
        final String[] entries = {
                getString(R.string.account_settings),
                getString(R.string.menu_edit_stations_title),
                getString(R.string.menu_favorite_settings)
        };
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, entries));
        listView.setOnItemClickListener((parent, view, position, id) -> onEntrySelected(position));
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Standard navigation with the custom view hidden and the title shown, so the bar displays
        // only the settings title.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setDisplayShowCustomEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.menu_settings_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so this screen shows no options.
        menu.clear();
    }

    private void onEntrySelected(int position) {
        // A position other than 0, 1 or 2 does nothing.
        switch (position) {
            case 0:
                startActivity(new Intent(requireContext(), AccountSettingsActivity.class));
                break;
            // Cases 1 and 2 require the host to be a MainActivity; the target fragment is named by
            // its class name.
            case 1:
                ((MainActivity) requireActivity()).switchMenuFragment(
                        NavigationRequest.fromFragmentClassName(EditStationsFragment.class.getName()));
                break;
            case 2:
                ((MainActivity) requireActivity()).switchMenuFragment(
                        NavigationRequest.fromFragmentClassName(FavoriteSettingFragment.class.getName()));
                break;
        }
    }
}
