/*
 * Shows the member card categories in a list and puts a browse fragment in its place when one is
 * tapped. onActivityCreated binds the list and its click handler. onStart fetches the categories
 * on an IO thread and hands them to onCategoriesLoaded on the main thread. onStop disposes the
 * pending request, so a stopped fragment is not updated.
 */
package com.calravel.memberBenefits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.memberbenefits.api.MemberCardCategory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The Browse tab: the business categories of the member card service. A category opens the
 * business list of that category ({@link MemberBenefitsBrowseFragment}) in the tab's place.
 */
public class MemberBenefitsCategoryFragment extends BaseFragment {
    /**
     * Holds the fetch started in onStart; it is cleared in onStop, so each start issues a fresh
     * request.
     */
    private final CompositeDisposable mRequests = new CompositeDisposable();
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_member_benefits_browse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = findView(R.id.memberBenefitsList);
        // The item at the position is the MemberCardCategory that the ArrayAdapter built in
        // onCategoriesLoaded holds.
        mListView.setOnItemClickListener((parent, view, position, id) ->
                openCategory((MemberCardCategory) parent.getItemAtPosition(position)));
    }

    @Override
    public void onStart() {
        super.onStart();
        Ui.setDisplaying(findView(R.id.progress_bar), true);
        // The blocking fetch runs on an IO thread, and the result is delivered on the main thread,
        // where the views may be touched.
        mRequests.add(Single.fromCallable(() -> new MemberCardFetcher().fetchCategories())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCategoriesLoaded));
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the running request but leaves the container usable, so the next onStart
        // can add to it again.
        mRequests.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so this tab shows no options.
        menu.clear();
    }

    private void onCategoriesLoaded(List<MemberCardCategory> categories) {
        Ui.setDisplaying(findView(R.id.progress_bar), false);
        // ArrayAdapter with simple_list_item_1 shows each category through its toString.
        mListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, categories));
        // An empty result hides the list and passes the message text; otherwise it passes null for
        // the message.
        Ui.setDisplaying(mListView, !categories.isEmpty());
        Ui.setTextOrGone(getView(), R.id.noBusinessTextView,
                categories.isEmpty() ? getString(R.string.member_benefits_no_businesses_found) : null);
    }

    private void openCategory(MemberCardCategory category) {
        final Bundle args = new Bundle();
        // The browse fragment opens on its All tab and is limited to the tapped category's code.
        args.putString(MemberBenefitsBrowseFragment.EXTRA_TAB, MemberBenefitsBrowseFragment.Tabs.All.name());
        args.putString("categoryCode", category.code);
        final MemberBenefitsBrowseFragment fragment = new MemberBenefitsBrowseFragment();
        fragment.setArguments(args);

        // Replacing the content of tab_content puts the business list where this fragment was.
        requireFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_content, fragment)
                .commit();
    }
}
