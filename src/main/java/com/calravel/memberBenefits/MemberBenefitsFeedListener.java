package com.calravel.memberBenefits;

import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import java.util.ArrayList;

/**
 * Receives, on the main thread, the benefits a {@link MemberCardFeed} loaded.
 */
public interface MemberBenefitsFeedListener {
    void onMemberCardFeedLoadingFinished(ArrayList<MemberCardBenefit> memberCardBenefits);
}
