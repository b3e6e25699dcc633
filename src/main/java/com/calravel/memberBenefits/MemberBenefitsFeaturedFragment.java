/*
 * Shows the featured businesses of the member card service in a list, fetching only page 1.
 * onActivityCreated binds the list and its click listener. onStart runs the blocking fetch on an
 * IO thread and hands the result to onBenefitsLoaded on the main thread. onStop disposes the
 * pending request so a stopped fragment is not updated. Each start fetches again.
 */
package com.calravel.memberBenefits;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.util.Ui;
import com.calravel.memberBenefits.adapters.MemberCardAdapter;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * The Featured tab: the businesses the member card service features, first page only.
 */
public class MemberBenefitsFeaturedFragment extends BaseFragment {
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
        mListView.setOnItemClickListener(new OnBenefitClickListener(null, "MemberCard Featured View"));
    }

    @Override
    public void onStart() {
        super.onStart();
        Ui.setDisplaying(findView(R.id.progress_bar), true);
        // Page 1 gives offset 0 in MemberCardFetcher, so this is the first BUSINESS_PER_PAGE
        // businesses.
        mRequests.add(Single.fromCallable(() -> new MemberCardFetcher().fetchFeaturedBenefits(1, MemberCardFeed.BUSINESS_PER_PAGE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBenefitsLoaded));
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the request but keeps the container usable for the next onStart.
        mRequests.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item while this tab is shown.
        menu.clear();
    }

    private void onBenefitsLoaded(ArrayList<MemberCardBenefit> benefits) {
        Ui.setDisplaying(findView(R.id.progress_bar), false);
        // The adapter is set even when the result counts as failed; the list view is then hidden
        // below.
        mListView.setAdapter(new MemberCardAdapter(requireContext(), benefits));

        // A first item whose status is "noItems" or "failed" is handled like an empty list. The
        // isEmpty check comes first, so get(0) is reached only on a non-empty list.
        final boolean failed = benefits.isEmpty() ||
                "noItems".equalsIgnoreCase(benefits.get(0).status) ||
                "failed".equalsIgnoreCase(benefits.get(0).status);
        Ui.setTextOrGone(getView(), R.id.noBusinessTextView,
                failed ? getString(R.string.member_benefits_no_businesses_found) : null);
        // The list is shown only when real businesses came back, the opposite of the message.
        Ui.setDisplaying(mListView, !failed);
    }
}
