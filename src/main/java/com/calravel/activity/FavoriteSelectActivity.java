/*
 * Lets the user choose a program to add to one station's favorites and then shows and edits that
 * favorites list. The static start methods pass the station id and a flag that picks the first
 * screen. onCreate looks up the station, copies its stored favorites into mItems, and places
 * either OnDemandFragment or FavoriteListFragment in android.R.id.content. Picking a program puts
 * a new item at the front, saves the whole list and switches to the list fragment. Edits made in
 * the list are saved through onListChanged.
 */
package com.calravel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.fragments.FavoriteListFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.model.FavoriteItem;
import com.calravel.model.FavoriteManger;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;

import java.util.LinkedList;
import java.util.List;

public class FavoriteSelectActivity extends BaseActivity implements OnDemandFragment.OnProgramSelectListener,
        FavoriteListFragment.Callback {
    public static final String EXTRA_STATION_ID = App.keys.extra("STATION_ID");
    private static final String EXTRA_START_WITH_LIST = App.keys.extra("START_WITH_LIST");
    /**
     * Working copy of the station's favorites, built from the manager's list in onCreate. New
     * picks are added to the front of this list, and the whole list is then stored.
     */
    private LinkedList<FavoriteItem> mItems;
    private FavoriteManger mFavoriteManger;
    private FavoriteListFragment mFavoriteListFragment;

    public static void start(Context context, Station station) {
        start(context, station, false);
    }

    public static void startWithList(Context context, Station station) {
        start(context, station, true);
    }

    /**
     * Both public start methods come here. Only the station id crosses the intent, and onCreate
     * uses it to look the station up again.
     */
    private static void start(Context context, Station station, boolean showList) {
        Intent intent = new Intent(context, FavoriteSelectActivity.class);
        intent.putExtra(EXTRA_STATION_ID, station.getId());
        intent.putExtra(EXTRA_START_WITH_LIST, showList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, the station lookup and
        // fragment setup are skipped.
        if (isFinishing()) {
            return;
        }
        // A plain view with the app background fills the screen behind the fragments. The
        // fragments are all placed in android.R.id.content.
        View v = new View(this);
        v.setBackgroundResource(R.drawable.background);
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The lookup uses 0 as the station id when the extra is missing.
        Station station = getModel().getStationGroup().getById(getIntent().getIntExtra(EXTRA_STATION_ID, 0));
        mFavoriteManger = getModel().getFavoriteManger(station);
        // The list is copied into a new LinkedList, so addFirst in onProgramSelect changes this
        // copy and not the manager's list.
        mItems = new LinkedList<>(mFavoriteManger.getFavorites());

        // A fresh list fragment is made on every create. After recreation it is swapped for the
        // restored one below.
        mFavoriteListFragment = new FavoriteListFragment();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the previous fragment itself, so no
        // fragment is loaded here. A restored list fragment attaches before this field is set, so
        // onAttachFragment cannot match it. It is taken over and given the items here instead.
        if (savedInstanceState != null) {
            Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (current instanceof FavoriteListFragment) {
                mFavoriteListFragment = (FavoriteListFragment) current;
                mFavoriteListFragment.updateWith(mItems);
            }
        } else if (getIntent().getBooleanExtra(EXTRA_START_WITH_LIST, false)) {
            loadListFragment();
        } else {
            loadOnDemanFragment();
        }
    }

    @Override
    public void onProgramSelect(Program program) {
        // The new favorite goes to the front, and the full list is stored before the screen
        // switches to the list.
        FavoriteItem f = FavoriteItem.create(program);
        mItems.addFirst(f);
        mFavoriteManger.store(mItems);
        loadListFragment();
    }

    private void loadOnDemanFragment() {
        FragmentManager frM = getSupportFragmentManager();
        OnDemandFragment fragment= new OnDemandFragment();
        frM.beginTransaction().replace(android.R.id.content,fragment).commit();
    }

    private void loadListFragment() {
        FragmentManager frM = getSupportFragmentManager();
        frM.beginTransaction().replace(android.R.id.content,mFavoriteListFragment).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only the list fragment gets the items. It receives them each time it attaches after
        // loadListFragment.
        if (fragment == mFavoriteListFragment) {
            mFavoriteListFragment.updateWith(mItems);
        }
    }

    @Override
    public void onListChanged(List<FavoriteItem> items) {
        // Saves the list the fragment reports after the user edits it.
        mFavoriteManger.store(items);
    }
}
