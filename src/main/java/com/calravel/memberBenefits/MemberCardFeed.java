/*
 * Loads member card benefits a page at a time on a background AsyncTask and hands each page to a
 * MemberBenefitsFeedListener. loadBusiness stores the search location, category and keyword,
 * resets to page 1 and starts a task. loadMoreBusiness reuses those stored values with the next
 * page. A running task is cancelled before a new one starts, so a superseded task that has not
 * finished never reports. The task reads the shared fields when it runs rather than taking them as
 * arguments.
 */
package com.calravel.memberBenefits;

import android.os.AsyncTask;

import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import java.util.ArrayList;

/**
 * Controller for loading data from API.
 */
public class MemberCardFeed {
    /**
     * Page size sent with every request, for both the nearby search and the keyword search.
     */
    public static final int BUSINESS_PER_PAGE = 50;
    public static final String TAG = "MemberBenefitsPromotionFeed"; //$NON-NLS-1$

    private final MemberCardFetcher memberCardFetcher;
    private final MemberBenefitsFeedListener listener;
    private FetcherTask mFetcherTask;
    /**
     * This is a 1-based page number that the task reads when it runs.
     */
    private int page;
    private String latitude;
    private String longitude;
    private String category;
    private String keyword;

    public MemberCardFeed(MemberBenefitsFeedListener memberBenefitsFeedListener) {
        listener = memberBenefitsFeedListener;
        memberCardFetcher = new MemberCardFetcher();
        page = 1;
    }

    void cancel() {
        if (mFetcherTask != null) {
            // Passing false lets the fetch run to its end. AsyncTask then calls onCancelled
            // instead of onPostExecute, so the listener never gets that task's result.
            mFetcherTask.cancel(false);
        }
    }

    /**
     * True until loadMoreBusiness has run; loadBusiness resets the page, so a new search starts
     * on the first page.
     */
    public boolean isFirst() {
        return page == 1;
    }

    public void loadBusiness(String latitude, String longitude) {
        // Searches with category "Z" and an empty keyword.
        loadBusiness(latitude, longitude, "Z", "");
    }

    public void loadBusiness(String latitude, String longitude, String category) {
        loadBusiness(latitude, longitude, category, "");
    }

    public void loadBusiness(String latitude, String longitude, String category, String keyword) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
        this.keyword = keyword;
        // Cancels the previous search first so its result can't arrive after this one's.
        cancel();
        page = 1;
        mFetcherTask = new FetcherTask();
        // No arguments are needed because doInBackground reads the fields set above.
        mFetcherTask.execute();
    }

    public void loadMoreBusiness() {
        cancel();
        page++;
        mFetcherTask = new FetcherTask();
        // doInBackground ignores these arguments and reads the same fields directly.
        mFetcherTask.execute(latitude, longitude, category, keyword);
    }

    private class FetcherTask extends AsyncTask<String, Void, ArrayList<MemberCardBenefit>> {

        @Override
        protected ArrayList<MemberCardBenefit> doInBackground(String... params) {
            // A non-empty latitude and longitude select the nearby search, which drops the
            // keyword. Otherwise the keyword search runs. Both calls pass longitude before
            // latitude.
            return latitude.length() > 0 && longitude.length() > 0 ?
                    memberCardFetcher.fetchNearByBenefit(longitude, latitude, category, page, BUSINESS_PER_PAGE) :
                    memberCardFetcher.fetchBenefits(longitude, latitude, category, keyword, page, BUSINESS_PER_PAGE);
        }

        @Override
        protected void onPostExecute(ArrayList<MemberCardBenefit> list) {
            listener.onMemberCardFeedLoadingFinished(list);
        }
    }
}
