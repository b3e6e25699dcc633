package com.calravel.app;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens MainActivity switches into its content frame (MenuFragment also creates them
 * by reflection, so subclasses keep a public no-arg constructor). Every such screen has its own
 * options menu and works on the host activity's action bar.
 */
public class BaseFragment extends FrameworkFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
