/*
 * Shows on-demand programs for a selected station, either as a RecyclerView grid or as a ListView
 * with a touch-driven letter index at the side. State lives in OnDemandFragmentViewModel: the
 * fragment pushes station, sort method and grid-mode changes into it, then redraws from its
 * LiveData streams for errors, grid mode, navigation mode, programs and progress. Station tabs
 * come from the on-demand StreamPickerAdapter, and a "stationId" argument can choose the starting
 * tab. Program taps go to the host activity when it implements OnProgramSelectListener; otherwise
 * they go to this fragment's own launcher for show and details screens. The action bar holds a
 * sort-method spinner and a search box that filters both adapters.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.function.Supplier;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.adapters.OnDemandGridAdapter;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.component.CirclePageIndicator;
import com.calravel.component.OnDemandListAdapter;
import com.calravel.component.PagedTabsView;
import com.calravel.exception.ExceptionHandler;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;

import java.util.List;

/**
 * Fragment to display on demand programs as a grid or a list
 */
public class OnDemandFragment extends BaseBookmarkFragment {
    /**
     * Assigned in onAttach, so it is already set when onViewCreated passes it to the grid adapter.
     */
    private OnProgramSelectListener mListener;
    public interface OnProgramSelectListener {
        void onProgramSelect(Program p);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnProgramSelectListener) {
            mListener = (OnProgramSelectListener) activity;
        } else {
            // Fallback used when the host activity does not handle program taps itself.
            mListener = program -> onProgramSelect(program);
        }
    }

    private static final String TAG = "OnDemandFragment";

    private ProgressBar progressBar;
    private View listViewContainer;
    private ListView listView;
    private LinearLayout indexView;
    private RecyclerView gridView;
    private PagedTabsView stationIndicator;
    private CirclePageIndicator dotPageIndicator;
    /**
     * Holds the station list and the selected tab index that initTabs and onViewCreated read.
     */
    private final StreamPickerAdapter pickerAdapter = StreamPickerAdapter.getOnDemandInstance();
    private MenuItem modeMenuItem;
    private OnDemandFragmentViewModel viewModel;
    private OnDemandListAdapter listAdapter;
    private OnDemandGridAdapter gridAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_on_demand, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_bar);
        listViewContainer = view.findViewById(R.id.listContainer);
        listView = view.findViewById(R.id.list);
        indexView = view.findViewById(R.id.sideIndex);
        gridView = view.findViewById(R.id.news_grid);
        stationIndicator = view.findViewById(R.id.indicator);
        dotPageIndicator = view.findViewById(R.id.pageIndicator);

        initTabs();

        populateAlphabet(indexView);

        // The grid adapter gets a supplier rather than a value, so it reads the PBS flag of
        // whichever station is selected at the time it asks.
        gridAdapter = new OnDemandGridAdapter(isPbsSupplier, mListener);
        gridView.setAdapter(gridAdapter);

        listAdapter = new OnDemandListAdapter(view.getContext());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> onListItemClick(parent, view1, position, id));

        indexView.setOnTouchListener((v, event) -> onTouchAlphabetPanel(v, event));

        stationIndicator.setOnTabSelectListener((int position) -> onTabSelect(position));

        // Event Handling: Subscribe to an observable.
        viewModel = ViewModelProviders.of(this).get(OnDemandFragmentViewModel.class);
        // Each LiveData is observed with the view lifecycle as owner, and every update is routed to one
        // of the update* methods below.
        viewModel.error().observe(getViewLifecycleOwner(), (Throwable t) -> updateError(t));
        viewModel.gridMode().observe(getViewLifecycleOwner(), (Boolean gridMode) -> updateGridMode(gridMode));
        viewModel.navigation().observe(getViewLifecycleOwner(), (Boolean navigation) -> updateNavigation(navigation));
        viewModel.programs().observe(getViewLifecycleOwner(), (List<Program> programs) -> updatePrograms(programs));
        viewModel.progress().observe(getViewLifecycleOwner(), (Boolean progress) -> updateProgress(progress));

        // The starting tab is loaded by a direct call instead of waiting for a tab event. This
        // makes the view model fetch programs as soon as the view exists.
        onTabSelect(pickerAdapter.getSelectedIndex());
    }

    /**
     * The tab strip is shown only when there is more than one station to choose from.
     */
    private void initTabs() {
        Ui.setDisplaying(stationIndicator, pickerAdapter.getCount() > 1);

        // Select the tab of the station id passed in the arguments.
        IntPredicate isValid = i -> i != -1;
        // Each step can end the chain with nothing selected: no arguments, a missing "stationId"
        // key (default -1), or an id the picker does not know (index -1). For example, stationId
        // 42 found at index 3 calls setSelectedIndex(3); otherwise the previous selection stays.
        Optional.ofNullable(getArguments())
                .mapToInt(args -> args.getInt("stationId", -1))
                .filter(isValid)
                .map(pickerAdapter::getStationIndexById)
                .filter(isValid)
                .executeIfPresent(pickerAdapter::setSelectedIndex);

        stationIndicator.setSelectedTabIndex(pickerAdapter.getSelectedIndex());
        stationIndicator.setDataAdapter(pickerAdapter, dotPageIndicator);
    }

    /**
     * After a rotation or resize, the grid width changes, so the column count is recomputed for
     * the current station.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        stationIndicator.notifyDataSetChanged();
        if (mSelectedStation != null) {
            setupGridView(mSelectedStation);
        }
        super.onConfigurationChanged(config);
    }

    /**
     * The menu is cleared before inflating so the items are not added twice when it is rebuilt.
     * The action bar spinner is set up again on every rebuild.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        initActionBar(getActionBar());

        menu.clear();
        inflater.inflate(R.menu.ondemand_menu, menu);

        modeMenuItem = menu.findItem(R.id.menu_mode);
        updateMenuIcon(viewModel.isGrid());

        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Each keystroke filters both adapters, whichever one is visible. The null checks
            // cover a menu created before onViewCreated has built the adapters.
            @Override
            public boolean onQueryTextChange(String s) {
                if (gridAdapter != null) {
                    gridAdapter.getFilter().filter(s);
                }
                if (listAdapter != null) {
                    listAdapter.getFilter().filter(s);
                }
                return true;
            }
        });
    }

    /**
     * -1 means no sort method has been chosen yet, so the first spinner callback always passes
     * through.
     */
    private int lastSelectedSortMethodIndex = -1;

    /**
     * A repeated callback for the position already applied is swallowed. Only a real change
     * reaches the view model, which persists it through selectSortMethod.
     */
    private boolean onNavigationItemSelected(int position, long id) {
        // Don't allow spurious events.
        if (lastSelectedSortMethodIndex == position) {
            return true;
        }
        lastSelectedSortMethodIndex = position;
        viewModel.selectSortMethod(position);
        return true;
    }

    private Station mSelectedStation;

    /**
     * Stores the station before asking the view model to load it. setupGridView and isPbsSupplier
     * both read mSelectedStation.
     */
    private void onTabSelect(int position) {
        Station tempStation = pickerAdapter.get(position);
        mSelectedStation = tempStation;

		App.ctx().metrics().selectTabOnDemand(tempStation.getId());
		viewModel.selectStation(tempStation);
    }

    /**
     * Only Program rows open anything. Other rows in the decorated list are ignored.
     */
    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        Object selectedItem = adapter.getItem(position);

        if (selectedItem instanceof Program) {
            Program program = (Program)selectedItem;
            mListener.onProgramSelect(program);
        }
    }

    /**
     * Returns early before the options menu exists. The icon shows the mode the button switches
     * to, so grid mode shows the list icon.
     */
    private void updateMenuIcon(boolean isGridMode) {
        if (modeMenuItem == null) {
            return;
        }
        // Update the icon.
        Drawable icon;
        if (isGridMode) {
            icon = getResources().getDrawable(R.drawable.ic_action_view_as_list);
        } else {
            icon = getResources().getDrawable(R.drawable.ic_action_view_as_grid);
        }
        // mutate() gives this icon its own state, so the colour filter does not tint other users
        // of the same drawable.
        icon.mutate();
        icon.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        modeMenuItem.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_mode) {
            viewModel.toggleGridMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each touch event scrolls the list to the letter under the finger. Returning false leaves the
     * event unconsumed.
     */
    private boolean onTouchAlphabetPanel(View v, MotionEvent event) {
        displayListItem(event.getY());
        return false;
    }

    /**
     * The letter index is shown only in list mode with the ALL sort method. The grid gets its
     * column count recalculated every time it is shown.
     */
    private void toggleGrid(boolean isGridMode) {
        if (isGridMode) {
            listViewContainer.setVisibility(View.GONE);
            Ui.setDisplaying(indexView, false);
            gridView.setVisibility(View.VISIBLE);
            setupGridView(mSelectedStation);

        } else {
            gridView.setVisibility(View.GONE);
            listViewContainer.setVisibility(View.VISIBLE);
            Ui.setDisplaying(indexView, viewModel.getSortMethod() == OnDemandFragmentModel.SortMethod.ALL);
        }
    }

    /**
     * Fills the navigation spinner with the view model's sort labels and preselects the stored
     * method by its ordinal. Spinner positions and SortMethod ordinals must therefore stay in the
     * same order.
     */
    private void initActionBar(ActionBar actionBar) {
        // Spinner in the action bar
        final ArrayAdapter<?> list = new ArrayAdapter<>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, viewModel.getSortMethodLabels());
        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // function to be executed on item selected:
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setTitle(R.string.menu_on_demand_title);
        actionBar.setListNavigationCallbacks(list, (itemPosition, itemId) -> onNavigationItemSelected(itemPosition, itemId));
        actionBar.setDisplayShowTitleEnabled(true);

        // Initialize selected item within list navigation.
        actionBar.setSelectedNavigationItem(viewModel.getSortMethod().ordinal());
    }

    /**
     * Shows open by show id; other programs open the details activity.
     */
    private void onProgramSelect(Program program) {
        if (program.isShow()) {
            ShowActivity.starter(program.getShowId()).start(this);
        } else {
            ProgramDetailsActivity.start(requireActivity(), program);
        }
    }

    private final Supplier<Boolean> isPbsSupplier = () -> mSelectedStation != null && mSelectedStation.isPbsOnDemand();

    /**
     * A PBS box needs its width plus padding on both sides; other programs use a square box size.
     * The column count is computed in a posted runnable, because the grid has a real width only
     * after layout. For example, a 1080 px grid with 300 px boxes gets 3 columns, since the cast
     * truncates 3.6.
     */
    private void setupGridView(final Station station) {
        if (station == null) return;

        final Resources resources = getResources();
        float boxWidthPre = station.isPbsOnDemand() ? resources.getDimension(R.dimen.ondemand_pbs_box_width)
                + (resources.getDimension(R.dimen.ondemand_pbs_padding) * 2) : resources.getDimension(R.dimen.ondemand_box_size);

        // Adjust number of columns based on pixel width and pane size.
        gridView.post(() -> {
            int numberOfColumns = Math.max(1, (int)(gridView.getWidth() / boxWidthPre));
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numberOfColumns);
            gridView.setLayoutManager(layoutManager);
        });
    }
    /**
     * Each letter gets layout weight 1, so the letters split the panel height evenly.
     * displayListItem depends on this when it maps a touch height back to a letter.
     */
    private void populateAlphabet(LinearLayout layout) {
        final Context context = layout.getContext();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        for (String letter : OnDemandFragmentViewModel.ALPHABET) {
            TextView textView = new TextView(context);
            textView.setText(letter);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(layout.getResources().getColor(R.color.gray));
            textView.setLayoutParams(params);

            layout.addView(textView);
        }
    }

    /**
     * The panel height divided by the number of letters gives the height of one section. For
     * example, a 500 px panel with 25 letters gives 20 px sections, and y = 65 gives index 3. The
     * index passes through MathUtils.opt with 0 and the last letter index, and the letter's list
     * position is then looked up in the alphabet indexer.
     */
    private void displayListItem(float y) {
        final int alphabetLength = OnDemandFragmentViewModel.ALPHABET.length;
        double sectionHeight = indexView.getHeight() / (float) alphabetLength;
        int index = (int) (y / sectionHeight);

        int pos = MathUtils.opt(index, 0, alphabetLength - 1);
        String letter = OnDemandFragmentViewModel.ALPHABET[pos];
        Integer listPos = viewModel.programsComposer.getAlphabetIndexer().get(letter);
        listView.setSelection(LangUtils.intValue(listPos));
    }

    /**
     * Errors are shown only while the fragment is attached to an activity.
     */
    private void updateError(Throwable throwable) {
        if (getActivity() != null && throwable != null) {
            ExceptionHandler.handle(getActivity(), throwable);
        }
    }

    /**
     * A null mode is treated as list mode.
     */
    private void updateGridMode(@Nullable Boolean gridMode) {
        toggleGrid(Boolean.TRUE.equals(gridMode));
        updateMenuIcon(Boolean.TRUE.equals(gridMode));
    }

    /**
     * Switches the action bar between showing the sort spinner (list navigation) and the plain
     * title.
     */
    private void updateNavigation(@Nullable Boolean navigation) {
        ActionBar actionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();

        if (LangUtils.booleanValue(navigation)) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * The grid receives the raw list, while the list view receives it decorated with alphabet
     * entries for the letter index.
     */
    private void updatePrograms(List<Program> programs) {
        toggleGrid(viewModel.isGrid());

        gridAdapter.setItems(programs);
        listAdapter.setItems(viewModel.decorateWithAlphabet(programs));
    }

    /**
     * Shows or hides the progress bar as the view model reports loading.
     */
    private void updateProgress(@Nullable Boolean progress) {
        Ui.setDisplaying(progressBar, progress);
    }
}
