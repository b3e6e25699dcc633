/*
 * Builds the donation and link menu for the currently selected live station and acts on the entry
 * the user picks. Entries come from the donationArray resource, where each row is a string array
 * holding a type key, a label and a URL. getStationItems filters the rows by what the station and
 * device support and caches the labels. onStationClicked shows those labels in a dialog, or acts
 * at once when there is only one, and onDonationItemPressed maps the label back to its row to open
 * a donation dialog or a browser. Subclasses can override getBecomeMemberUrl and getVisitUrl to
 * supply fallback URLs.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.rbm.data.Station;
import com.calravel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBookmarkFragment extends BaseFragment {

    private static final String TAG = BaseBookmarkFragment.class.getSimpleName();

    private static final String FACEBOOK_ACCESS_TOKEN_KEY = "access_token";
    private static final String FACEBOOK_ACCESS_EXPIRES_KEY = "access_expires";

    private static String getFacebookAppId(Context context) {
        return context.getResources().getString(R.string.facebookAppId).replaceAll("id", ""); // remove prefix
    }

    /**
     * Cached labels, built on the first call to getStationItems and rebuilt whenever the selected
     * station differs from the one they were filtered for.
     */
    private ArrayList<CharSequence> mStationItems;

    /** Station the cached labels were filtered for. */
    private Station mStationItemsStation;

    /**
     * Looks up the live station for the saved tab index. The index is passed to MathUtils.opt
     * together with 0 and size - 1, and the result is used to index the live station list.
     */
    private Station getCurrentStation() {
        List<Station> liveStations =  getModel().getLiveStations();
        return liveStations.get(MathUtils.opt(App.getSettings().getSelectedTabStationIndex(), 0, liveStations.size() - 1));
    }

    /**
     * Keeps a row's label (index 1) only when its type key (index 0, compared case-insensitively)
     * is usable. SMS rows need both an SMS number and SMS text plus telephony hardware. Phone rows
     * need a donation phone plus telephony. member_url, visit_url and link rows are always kept,
     * and any other key is dropped.
     */
    public ArrayList<CharSequence> getStationItems() {
        PackageManager PackMan = getActivity().getPackageManager();
        // Both values are fetched on every call; the station also decides whether the cache is
        // rebuilt.
        Station currentStation = getCurrentStation();

        if (mStationItems == null || mStationItemsStation != currentStation) {
            mStationItemsStation = currentStation;
            mStationItems = new ArrayList<CharSequence>();
            for (String[] donation : getDonationArray()) {
                // if it's an sms link item, then add it
                if (donation[0].equalsIgnoreCase("sms_donation")
                        && LangUtils.isNotEmpty(currentStation.getSmsDonationNumber())
                        && LangUtils.isNotEmpty(currentStation.getSmsDonationText())
                        && PackMan.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    mStationItems.add(donation[1]);
                    // if it's an phone link item
                } else if (donation[0].equalsIgnoreCase("phone_donation")
                        && LangUtils.isNotEmpty(currentStation.getDonationPhone())
                        && PackMan.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    mStationItems.add(donation[1]);
                    // if it's an URL link item, then add it
                } else if (donation[0].equalsIgnoreCase("member_url")) {
                    mStationItems.add(donation[1]);
                    // if it's an URL link item, then add it
                } else if (donation[0].equalsIgnoreCase("visit_url")) {
                    mStationItems.add(donation[1]);
                    // if it's an URL link item, then add it
                } else if (donation[0].equalsIgnoreCase("link")) {
                    mStationItems.add(donation[1]);
                }
            }
        }

        return mStationItems;
    }

    /**
     * Resolves the donationArray typed array of resource ids into one string array per row. The
     * array is read fresh on every call, and rows whose resource id is 0 stay null.
     */
    private String[][] getDonationArray() {
        TypedArray strArrays = getResources().obtainTypedArray(R.array.donationArray);
        String donation[][] = new String[strArrays.length()][];

        for (int i = 0; i < strArrays.length(); i++) {
            int resId = strArrays.getResourceId(i, 0);
            if (resId > 0) {
                donation[i] = getResources().getStringArray(resId);
            }
        }
        // A TypedArray must be recycled after use; the string arrays read from it are already
        // copied out by this point.
        strArrays.recycle();

        return donation;
    }

    /**
     * With more than one label it shows a titled list dialog. With exactly one it skips the dialog
     * and acts on that label directly. With none it does nothing.
     */
    protected void onStationClicked() {

        AlertDialog.Builder AlertD = new AlertDialog.Builder(getActivity());

        AlertD.setTitle(R.string.popup_station_title);
        AlertD.setIcon(R.drawable.ic_pledge);

        CharSequence[] ItemList = getStationItems().toArray(new String[getStationItems().size()]); 

        if (ItemList.length > 1) {

            AlertD.setItems(ItemList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    // The dialog's position maps back into the same cached list, because the
                    // dialog items were copied from it.
                    String itemName = getStationItems().get(which).toString();
                    onDonationItemPressed(itemName);
                }
            });

            AlertD.create().show();
        } else if (ItemList.length != 0) {
            onDonationItemPressed(getStationItems().get(0).toString());
        }

    }

    /**
     * First scans every row for a label equal to itemName, ignoring case, and takes its URL from
     * index 2; when several rows match, the last one wins. The label is then compared with string
     * resources to choose the action. Member and visit entries fall back to the subclass hooks
     * when the row gives no URL, and any other label opens the row's URL as it is.
     */
    private void onDonationItemPressed(String itemName) {
        String strUrl = null;
        String donation[][] = getDonationArray();

        for (String[] donation2 : donation) {
            // if it's the currentlty selected item, then use the given values
            if (itemName.equalsIgnoreCase(donation2[1])) {
                strUrl = donation2[2];
                if (strUrl != null && strUrl.length() > 0) { // pad with http:// if no protocol found
                    if (!strUrl.contains("http://") && !strUrl.contains("https://")) {
                        strUrl = "http://" + strUrl;
                    }
                }
            }
        }
        if (itemName.equalsIgnoreCase(getString(R.string.popup_donation))) {
            // if it's the donate menu item, then show the donation dialog
            DialogUtils.showDonationDialog(getCurrentStation(), getActivity());
        } else if (itemName.equalsIgnoreCase(getString(R.string.popup_donation_phone))) {
            DialogUtils.showDonationPhoneDialog(getCurrentStation(), getActivity());
        } else if (itemName.equalsIgnoreCase(getString(R.string.popup_member))) {
            // if it's the become a member menu item, then use the url given in the donation array
            if (strUrl != null && strUrl.length() > 0) {
                showBrowser(strUrl);
            } else {
                strUrl = getBecomeMemberUrl();
                showBrowser(strUrl);
            }
        } else if (itemName.equalsIgnoreCase(getString(R.string.popup_visit))) {
            // if it's the visit website menu item, then use the url given in the donation array
            if (strUrl != null && strUrl.length() > 0) {
                showBrowser(strUrl);
            } else {
                strUrl = getVisitUrl();
                showBrowser(strUrl);
            }
        } else {// Otherwise, just show the item url
            showBrowser(strUrl);
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it.
     */
    protected void showBrowser(String szUrl) {
        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        intentUrl.setData(Uri.parse(szUrl));
        startActivity(intentUrl);
    }

    /**
     * Fallback used by onDonationItemPressed when the member row has no URL; it returns an empty
     * string here.
     */
    protected String getBecomeMemberUrl() {
        return "";
    }

    /**
     * Fallback used when the visit row has no URL; it returns an empty string here.
     */
    protected String getVisitUrl() {
        return "";
    }

}
