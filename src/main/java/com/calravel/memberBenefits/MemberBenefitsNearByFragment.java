/*
 * Lists member benefits near the device's current location. Each load runs a chain: show the
 * spinner, ask for location permission, take the first location fix, then start a MemberCardFeed
 * with that latitude and longitude. The feed reports back through onMemberCardFeedLoadingFinished,
 * which fills the list sorted by distance. The permission and location subscriptions are kept in
 * mRequests and the feed in mFeed; onStop disposes the subscriptions and cancels the feed. If
 * permission or location fails, the spinner is hidden and a "not available" message is shown
 * instead.
 */
package com.calravel.memberBenefits;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.location.LocationProvider;
import com.calravel.commons.android.util.Ui;
import com.calravel.memberBenefits.adapters.MemberCardAdapter;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class MemberBenefitsNearByFragment extends BaseFragment implements MemberBenefitsFeedListener {
    private static final String TAG = MemberBenefitsNearByFragment.class.getSimpleName();
    private static final int REQUEST_CHECK_SETTINGS = 1;

    private MemberCardFeed mFeed;
    private ProgressBar mProgressBar;
    private ListView mListView;
    /**
     * clear() disposes the pending requests but leaves the container usable. This matters because
     * onStart adds new requests to it after every onStop.
     */
    private final CompositeDisposable mRequests = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_member_benefits_nearby, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgressBar = findView(R.id.progress_bar);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this tab looks up the location again and reloads.
        loadNearbyBenefits();
    }

    @Override
    public void onStop() {
        super.onStop();

        mRequests.clear();

        cancelFeed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.member_benefits_nearby_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemLocation = menu.findItem(R.id.menu_location);
        if (menuItemLocation != null) {
            Drawable drawable = menuItemLocation.getIcon();
            // mutate gives this icon its own drawable state, so the color filter does not tint
            // other users of the same drawable resource.
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
            menuItemLocation.setIcon(drawable);
        }
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();

        switch (menuId) {
            case R.id.menu_info:
                MemberBenefitsWebActivity.showInfoPage(this);
                break;
            case R.id.menu_location:
                // Runs the whole chain again, including the permission check, and then a new
                // location fix.
                loadNearbyBenefits();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                App.toast("REQUEST_CHECK_SETTINGS");
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadNearbyBenefits() {
        showProgress();
        // The permission step finishes with no value, so success calls onPermissionGranted. A
        // denial arrives through the error path, onPermissionFail.
        mRequests.add(Permissions.locations().on(requireActivity()).subscribe(this::onPermissionGranted, this::onPermissionFail));
    }

    private void onPermissionGranted() {
        requestLocation();
    }

    private void onPermissionFail(Throwable e) {
        hideProgress();
        showEmptyMessageOrGone(getString(R.string.member_benefits_location_not_available));
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // firstElement takes one location update and then ends the stream. The lint check is
        // suppressed because permission was already granted one step earlier.
        Disposable locationRequests = LocationProvider.locations(getActivity()).firstElement().subscribe(this::onLocationFound, this::onLocationError);
        mRequests.add(locationRequests);
    }

    private void onLocationFound(Location location) {
        final String lat = String.valueOf(location.getLatitude());
        final String lng = String.valueOf(location.getLongitude());

        // Any earlier feed is cancelled before mFeed points to the new one, so two loads are not
        // left running through this field.
        cancelFeed();

        mFeed = new MemberCardFeed(this);
        mFeed.loadBusiness(lat, lng);
    }

    private void onLocationError(Throwable exception) {
        hideProgress();
        showEmptyMessageOrGone(getString(R.string.member_benefits_location_not_available));
    }

    public void onMemberCardFeedLoadingFinished(ArrayList<MemberCardBenefit> benefitsList) {
        // The callback can arrive after the fragment has left its activity; in that case the
        // result is dropped.
        if (getActivity() != null) {
            mListView = findView(R.id.memberBenefitsList);

            final MemberCardAdapter adapter = new MemberCardAdapter(getActivity(), benefitsList);
            adapter.sortByDistance();
            mListView.setAdapter(adapter);
            // The listener gets the feed that produced this list.
            mListView.setOnItemClickListener(new OnBenefitClickListener(mFeed, "MemberCard Nearby View"));

            hideProgress();

            // Only the first entry's status is checked, ignoring case. For example, a list whose
            // first entry has status "FAILED" counts as failed, and so does an empty list.
            boolean failed = benefitsList.isEmpty() ||
                    "noItems".equalsIgnoreCase(benefitsList.get(0).status) ||
                    "failed".equalsIgnoreCase(benefitsList.get(0).status);

            // The message and the list show opposite states. On failure the message appears and
            // the list is hidden; otherwise the message gets null and the list is shown.
            showEmptyMessageOrGone(failed ? getString(R.string.member_benefits_no_businesses_found) : null);
            Ui.setDisplaying(mListView, !failed);
        }
    }

    private void cancelFeed() {
        if (mFeed != null) {
            mFeed.cancel();
        }
    }

    private final void hideProgress() {
        Ui.setDisplaying(mProgressBar, false);
    }

    private final void showProgress() {
        Ui.setDisplaying(mProgressBar, true);
    }

    private void showEmptyMessageOrGone(CharSequence message) {
        Ui.setTextOrGone(getView(), R.id.noBusinessTextView, message);
    }
}
