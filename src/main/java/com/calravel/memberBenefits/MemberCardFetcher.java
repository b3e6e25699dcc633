/*
 * Wraps MemberBenefitsApi with one method per service action. The methods turn page numbers into
 * item offsets and pass empty strings for the parameters an action does not use. Each method
 * blocks on api.request and names the list class the response is read into: MemberCardBenefitsList
 * for businesses, MemberCardCategoriesList for categories.
 */
package com.calravel.memberBenefits;

import com.calravel.pra.memberbenefits.api.MemberBenefitsApi;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;
import com.calravel.pra.memberbenefits.api.MemberCardBenefitsList;
import com.calravel.pra.memberbenefits.api.MemberCardCategoriesList;
import com.calravel.pra.memberbenefits.api.MemberCardCategory;

import java.util.ArrayList;

/**
 * Blocking calls of the member card service (run them off the main thread). Pages start at 1.
 * Every call gives a list, empty when the service could not be reached.
 */
public class MemberCardFetcher {
    /**
     * Action names passed as the first argument of api.request.
     */
    static final String ACTION_NEARBY = "nearby";
    static final String ACTION_SEARCH = "search";
    static final String ACTION_FEATURED = "featured";
    static final String ACTION_CATEGORIES = "categories";

    private final MemberBenefitsApi api = new MemberBenefitsApi();

    public ArrayList<MemberCardBenefit> fetchNearByBenefit(String longitude, String latitude, String category,
                                                           int page, int perPage) {
        // The request takes latitude before longitude, the reverse of this method's parameter
        // order; nearby sends no keyword.
        return api.request(ACTION_NEARBY, category, offset(page, perPage), perPage, "",
                latitude, longitude, MemberCardBenefitsList.class);
    }

    public ArrayList<MemberCardBenefit> fetchBenefits(String longitude, String latitude, String category,
                                                      String keyword, int page, int perPage) {
        return api.request(ACTION_SEARCH, category, offset(page, perPage), perPage, keyword,
                latitude, longitude, MemberCardBenefitsList.class);
    }

    public ArrayList<MemberCardBenefit> fetchFeaturedBenefits(int page, int perPage) {
        // Featured has no category, keyword or location, so those are empty strings.
        return api.request(ACTION_FEATURED, "", offset(page, perPage), perPage, "",
                "", "", MemberCardBenefitsList.class);
    }

    public ArrayList<MemberCardCategory> fetchCategories() {
        // Categories are not paged: offset 0 and count 0.
        return api.request(ACTION_CATEGORIES, "", 0, 0, "", "", "", MemberCardCategoriesList.class);
    }

    /**
     * page 3 with perPage 20 gives (3 - 1) * 20 = 40; page 1 always gives 0.
     */
    private static int offset(int page, int perPage) {
        return (page - 1) * perPage;
    }
}
