/*
 * Lets the user pick a radio station from a list loaded once and cached in a static soft
 * reference, shown under four tabs: all, news, music and local. Tab changes and searches both
 * rebuild the ListView adapter: updateListView groups stations through StationsComposer and
 * rebuilds the letter side index, filterList narrows currentStations by text, and the local tab
 * waits for location permission and the first location fix. Picking a station either stores its id
 * as the primary station and finishes, or fetches full station info in the background and returns
 * it as a serializable extra. Static helpers build the launching intents and read results back.
 */
package com.calravel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.location.LocationProvider;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.BaseStationAdapter;
import com.calravel.component.LocalStationAdapter;
import com.calravel.component.LocationComposer;
import com.calravel.component.StationsComposer;
import com.calravel.component.TabPageAdapter;
import com.calravel.component.TabPageIndicator;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.exception.ExceptionHandler;
import com.calravel.rbm.data.Station;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.StringUtils;

import io.reactivex.disposables.Disposable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AddStationActivity extends BaseActivity implements TabPageIndicator.OnTabChangedListener, TabPageAdapter,
        AdapterView.OnItemClickListener {

    private static final String TAG = "AddStationActivity";

    private static final String EXTRA_SELECTED_STATION = App.keys.extra("SELECTED_STATION");
    private static final String EXTRA_FAVOURITE_GROUP = App.keys.extra("FAVOURITE_GROUP");

    /**
     * Only the presence of this extra matters; onCreate checks it for non-null and never reads its
     * value.
     */
    private static final String EXTRA_SELECT_STATION = App.keys.extra("SELECT_STATION");

    /**
     * Static, so the list outlives one activity instance; the soft reference lets the runtime
     * reclaim it under memory pressure, after which loadStations fetches again.
     */
    private static SoftReference<List<Station>> sStationsCache = new SoftReference<>(null);

    /**
     * Must match the TAB_ constants and the cases in getPageTitle and onTabChanged.
     */
    private static final int TAB_COUNT = 4;

    private static final int TAB_ALL = 0;
    private static final int TAB_NEWS = 1;
    private static final int TAB_MUSIC = 2;
    private static final int TAB_LOCAL = 3;

    private TabPageIndicator tabIndicator;
    private ListView listView;
    private LinearLayout sideIndex;

    /**
     * Letter to list position for the side index; rebuilt in updateListView and read by
     * displayListItem.
     */
    private Map<Character, Integer> alphabetIndexer;

    /**
     * Static; the last touch Y in the side index, written by the touch listener just before
     * displayListItem reads it.
     */
    private static float sideIndexY;
    private int sideIndexHeight;
    private int indexListSize;

    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * The list that searches filter; replaced on each tab change and, on the local tab, set to the
     * nearby stations.
     */
    private List<Station> currentStations = new ArrayList<>();

    /**
     * True when started through getIntentSelectPrimaryStation; selects the store-and-finish path
     * in onStationSelect.
     */
    private boolean isFavouriteSelection;

    private final StationsComposer stationsComposer = new StationsComposer();

    private final LocationComposer locationComposer = new LocationComposer();

    /**
     * Filled once on the background thread by loadStations and sorted; every tab filters from it.
     */
    private final List<Station> allStations = new ArrayList<>();

    /**
     * Reused by each search and cleared before it is refilled.
     */
    private final List<Station> filteredStations = new ArrayList<>();

    private Location currentLocation;

    /**
     * True while a non-empty query filters the list, so clearing the text restores the list only
     * if a filter was applied.
     */
    private boolean searchMode;

    public static Intent getIntentSelectPrimaryStation(Activity activity) {
        return new Intent(activity, AddStationActivity.class)
                .putExtra(EXTRA_SELECT_STATION, true);
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, AddStationActivity.class);
    }

    public static Station getSelectedStation(Intent data) {
        return (Station) data.getSerializableExtra(EXTRA_SELECTED_STATION);
    }

    public static List<Station> getFavoriteGroup(Intent data) {
        // Returns the list stored under the favourite-group extra, cast to a list of stations.
        return (List<Station>) data.getExtras().get(EXTRA_FAVOURITE_GROUP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_station);
        getSupportActionBar().setTitle(R.string.menu_add_station_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        listView = (ListView) findViewById(R.id.list);
        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

        listView.setOnItemClickListener(this);
        tabIndicator.setDataAdapter(this);
        tabIndicator.setOnTabChangedListener(this);

        if (getIntent().getExtras() != null) {
            isFavouriteSelection = getIntent().getExtras().get(EXTRA_SELECT_STATION) != null;
        }

        // Loading starts at once; the list appears when the background load ends.
        loadStations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built in code from the action bar's themed context so it takes the toolbar's styling.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(onQueryTextListener);

        searchMenuItem = menu.add(getString(R.string.add_station_activity_search));
        searchMenuItem.setIcon(R.drawable.abc_ic_search_api_material);
        searchMenuItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW makes the item open into the search view and collapse back, which
        // triggers onSearchExpandListener.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, onSearchExpandListener);
        return super.onCreateOptionsMenu(menu);
    }

    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (query.length() > 0) {
                searchMode = true;
                filterList(query);
                return true;
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Filters on each keystroke; emptying the box after a filter restores the full
            // currentStations and returns false.
            if (query.length() > 0) {
                searchMode = true;
                filterList(query);
                return true;
            }
            if (searchMode) {
                filterList("");
            }
            return false;
        }

    };

    MenuItemCompat.OnActionExpandListener onSearchExpandListener = new MenuItemCompat.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search view ends search mode and shows the unfiltered list.
            searchMode = false;
            filterList("");
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // Leaving with Back reports a cancelled result to the caller.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public String getProgramName(int position) {
        return null;
    }

    @Override
    public String getActiveIcon(int position) {
        return null;
    }

    @Override
    public String getInactiveIcon(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public String getPageTitle(int position) {
        // Any position outside the four tabs gets an empty title.
        switch (position) {
            case TAB_ALL:
                return getString(R.string.button_all);
            case TAB_NEWS:
                return getString(R.string.button_news_talk);
            case TAB_MUSIC:
                return getString(R.string.button_music);
            case TAB_LOCAL:
                return getString(R.string.button_local);
            default:
                return "";
        }
    }

    @Override
    public void onTabChanged(int position) {

        // Any open search is closed first, so a query never carries over to the new tab's list.
        resetSearchMode();

        switch (position) {
            case TAB_ALL:
                updateListView(allStations);
                break;
            case TAB_NEWS:
                // Tabs keep stations whose format equals "news" or "music" exactly.
                updateListView(filterStations(allStations, "news"));
                break;
            case TAB_MUSIC:
                updateListView(filterStations(allStations, "music"));
                break;
            case TAB_LOCAL:
                // The local list fills in later, once a location arrives.
                processLocal();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only Station items react to taps; other entries in the aggregated list are ignored.
        Object station = listView.getAdapter().getItem(position);
        if (station instanceof Station) {
            onStationSelect((Station) station);
        }
    }

    protected void onStationSelect(Station station) {
        int stationId = station.getId();
        // In primary-selection mode only the id is stored and RESULT_OK is set with no data;
        // otherwise full station info is fetched before returning.
        if (isFavouriteSelection) {
            App.getSettings().setStationId(stationId);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            loadStationInfoInBackground(stationId);
        }
    }

    protected ListView getListView() {
        return listView;
    }

    protected LinearLayout getSideIndex() {
        return sideIndex;
    }

    protected Map<Character, Integer> getAlphabetIndexer() {
        return alphabetIndexer;
    }

    private void loadStations() {
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... arg0) {
                try {
                    List<Station> stations;
                    // A cache hit skips the DAO; a miss fetches all stations and wraps the list as
                    // the new cache.
                    if (sStationsCache != null && sStationsCache.get() != null) {
                        stations = sStationsCache.get();
                    } else {
                        stations = AndroidPullStationsDAO.getAllStations();
                        sStationsCache = new SoftReference<>(stations);
                    }
                    // Stations are copied into allStations and that copy is sorted by Station's
                    // natural order, leaving the cached list in its own order.
                    allStations.addAll(stations);
                    Collections.sort(allStations);
                } catch (Exception e) {
                    // The exception is returned rather than thrown so onPostExecute can report it
                    // on the UI thread.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result == null) {
                    // The all-stations tab is shown once loading succeeds.
                    onTabChanged(TAB_ALL); // define default station list content
                } else {
                    ExceptionHandler.handle(AddStationActivity.this, result);
                }
                // The dialog is dismissed on both success and failure.
                progressDialog.dismiss();
            }
        }.execute();
    }

    private void updateListView(List<Station> stations) {
        // Kept so a later search filters this tab's stations.
        currentStations = stations;
        Map<String, Set<Station>> stationsMap = stationsComposer.createStatesMap(stations);
        List<Object> aggregatedStationList = stationsComposer.aggregate(stationsMap);
        listView.setAdapter(new BaseStationAdapter(this, aggregatedStationList));
        // Built from the same stationsMap as the list shown, over the letters of
        // StringUtils.alphabet.
        alphabetIndexer = stationsComposer.createAlphabetIndexer(stationsMap, StringUtils.alphabet);
        // Rebuilds the side index for the new list.
        initSideIndex();
    }

    private void updateListViewForLocal(List<Station> stations, Location currentLocation) {
        locationComposer.setCurrentLocation(currentLocation);
        // Both distance labels come from string resources and are passed to aggregate.
        String distance100Marker = getString(R.string.dinstance100);
        String distance250Marker = getString(R.string.dinstance250);
        List<Object> nearestStationList = locationComposer.aggregate(stations, distance100Marker, distance250Marker);
        listView.setAdapter(new LocalStationAdapter(AddStationActivity.this, nearestStationList));
        // On the local tab, searches filter the nearby stations only.
        currentStations = locationComposer.getNearbyStations();
        // The alphabet side index is hidden for the local list.
        getSideIndex().setVisibility(View.GONE);
    }

    private void loadStationInfoInBackground(final int stationId) {
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The service result is checked by type: a Station is returned to the caller, an
                // Exception is reported, and anything else only closes the dialog.
                return getStationsService().getStationInfo(stationId);
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Station) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_SELECTED_STATION, (Station) result);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else if (result instanceof Exception) {
                    ExceptionHandler.handle(AddStationActivity.this, (Exception) result);
                }
                progressDialog.dismiss();
            }
        }.execute();
    }

    protected void initSideIndex() {
        getSideIndex().setVisibility(View.VISIBLE);
        // The height read here is the scale displayListItem uses to map a touch Y to a letter.
        sideIndexHeight = getSideIndex().getHeight();
        getSideIndex().removeAllViews();
        // One TextView per letter, each with weight 1, so the letters share the index height
        // evenly.
        indexListSize = StringUtils.alphabet.length;
        for (char letter : StringUtils.alphabet) {
            TextView textView = new TextView(this);
            textView.setText(String.valueOf(letter));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(getResources().getColor(R.color.gray));
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            getSideIndex().addView(textView);
        }

        getSideIndex().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed after the list has been moved.
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    private void displayListItem() {
        // With a 520px index and 26 letters each letter spans 20px, so a touch at y=95 gives
        // position 4; values past either end are clamped to the first or last letter.
        double pixelPerIndex = (double) sideIndexHeight / indexListSize;
        int position = (int) (sideIndexY / pixelPerIndex);
        if (position >= StringUtils.alphabet.length) {
            position = StringUtils.alphabet.length - 1;
        }
        if (position < 0) {
            position = 0;
        }
        // Scrolls the list to the position stored for the touched letter.
        getListView().setSelection(getAlphabetIndexer().get(StringUtils.alphabet[position]));
    }

    private void resetSearchMode() {
        if (searchMode) {
            // Collapsing the action view also fires onMenuItemActionCollapse, which ends search
            // mode and restores the list.
            searchMenuItem.collapseActionView();
            searchMode = false;
            filterList("");   
        }
    }

    private List<Station> filterStations(List<Station> sourceList, String format) {
        List<Station> filteredList = new ArrayList<>();
        for (Station s : sourceList) {
            // Exact, case-sensitive match; a station with a null format never matches.
            if (format.equals(s.getFormat())) {
                filteredList.add(s);
            }
        }
        return filteredList;
    }

    private void filterList(String filterText) {
        filteredStations.clear();
        // Empty text shows a copy of every station in currentStations.
        if (LangUtils.isEmpty(filterText)) {
            filteredStations.addAll(currentStations);
        } else {
            for (Station candidate : currentStations) {
                if (isStationContains(candidate, filterText)) {
                    filteredStations.add(candidate);
                }
            }
        }
        // Results use a plain BaseStationAdapter over the matching stations, not the grouped list,
        // and the side index is not rebuilt.
        listView.setAdapter(new BaseStationAdapter(AddStationActivity.this, filteredStations));
    }

    private boolean isStationContains(Station station, String filterText) {
        // A station matches if its display name, name or tagline contains the text, ignoring case;
        // "rock" matches a tagline "Classic Rock Hits".
        return LangUtils.isEmpty(filterText)
                || containsIgnoreCaseAndNull(station.getDisplayName(), filterText)
                || containsIgnoreCaseAndNull(station.getName(), filterText)
                || containsIgnoreCaseAndNull(station.getTagline(), filterText);
    }

    /**
     * <code>true</code> will be returned if both values are "null" or neither
     * of them is "null" and <code>source</code> contains
     * <code>search</code> string. In other cases <code>FALSE</code> will be
     * returned.
     */
    private static boolean containsIgnoreCaseAndNull(String source, String search) {
        // Here the search text is never null, so a null station field counts as no match.
        return (source == null && search == null) || ((source != null && search != null) && containsIgnoreCase(source, search));
    }

    /**
     * The method checks if <code>source</code> contains <code>search</code> string.
     */
    private static boolean containsIgnoreCase(String source, String search) {
        // Locale.US keeps lowercasing the same on any device locale, so the match doesn't depend
        // on language-specific case rules.
        return source.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US));
    }

    /**
     * The running location request; disposed on destroy and before each new local request.
     */
    private Disposable locationRequest;

    @Override
    protected void onDestroy() {
        if (locationRequest != null) {
            // Disposing also closes any open progress dialog through doOnDispose.
            locationRequest.dispose();
        }
        super.onDestroy();
    }

    private void processLocal() {

        // Cancels the previous request so switching back to the local tab does not stack requests.
        if (locationRequest != null) {
            locationRequest.dispose();
        }

        ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);

        // The permission step runs first, then the first location emitted is taken; doOnEvent
        // closes the dialog on a location, on completion without one, or on error, and any error
        // shows the no-location dialog.
        locationRequest = Permissions.locations().on(this).andThen(LocationProvider.locations(this)).firstElement()
                .doOnEvent((l,t)->progressDialog.dismiss())
                .doOnDispose(progressDialog::dismiss)
                .subscribe(
                        this::applyLocation,
                        (e) ->{
                                    DialogUtils.showDialog(this,
                                            R.string.local_title,
                                            R.string.local_no_location);
                        }
        );
    }

    private void applyLocation(Location location) {
        Log.i(TAG, "longitude: " + location.getLongitude());
        Log.i(TAG, "latitude: " + location.getLatitude());
        showLocalStations(location);
    }

    private void showLocalStations(Location location) {
        // The local tab always ranks from the full allStations list, whichever tab was shown
        // before.
        updateListViewForLocal(allStations, location);

    }

}
