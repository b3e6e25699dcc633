/*
 * Handles taps in the member benefits list. A tap on the last position, while the list has a
 * footer, asks the feed for its next page. Any other tap opens MemberBenefitsDetailActivity with
 * the tapped benefit and the metrics screen name. The feed is held weakly, so a load-more tap does
 * nothing once the feed has been collected.
 */
package com.calravel.memberBenefits;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calravel.pra.memberbenefits.api.MemberCardBenefit;
import com.calravel.pra.metrics.MetricsHelper;

import java.lang.ref.WeakReference;

public class OnBenefitClickListener implements AdapterView.OnItemClickListener {
    private final WeakReference<MemberCardFeed> mMemberCardFeed;
    private final String metrcisScreenName;

    public OnBenefitClickListener(MemberCardFeed memberCardFeed, String metricsScreenName) {
        this.mMemberCardFeed = new WeakReference<>(memberCardFeed);
        this.metrcisScreenName = metricsScreenName;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        Context context = view.getContext();

        final Adapter adapter = adapterView.getAdapter();
        // With a footer added, a ListView's getAdapter returns the wrapping adapter, whose count
        // includes the footer. For example, 10 benefits plus a footer give a count of 11, and a
        // tap at index 10 loads more. The cast requires a ListView.
        if (index == (adapter.getCount() - 1) && ((ListView) adapterView).getFooterViewsCount() > 0) {
            if (mMemberCardFeed.get() != null) {
                mMemberCardFeed.get().loadMoreBusiness();
            }
        } else {
            final MemberCardBenefit benefit = (MemberCardBenefit) adapter.getItem(index);
            // The benefit travels as the "selectedBenefit" extra, which is why MemberCardBenefit
            // must be storable in an Intent.
            context.startActivity(new Intent().setClass(context, MemberBenefitsDetailActivity.class)
                    .putExtra("selectedBenefit", benefit)
                    .putExtra(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, metrcisScreenName));
        }
    }
}
