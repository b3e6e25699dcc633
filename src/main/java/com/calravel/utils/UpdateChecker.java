/*
 * Checks whether a store lists a newer version of the app and, if so, asks the user to update.
 * checkVersion starts an AsyncTask that fetches a store page in the background, pulls the version
 * out with a regex and passes it to onPostExecute on the UI thread. There it is compared with the
 * installed versionName. A counter in SavedValues throttles the prompt: showing the dialog resets
 * it to SHOW_TIME, and each later check that finds a newer version only decrements it until it
 * reaches zero. The device check picks both the page that is read and the store the Yes button
 * opens.
 */
package com.calravel.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.calravel.R;
import com.calravel.commons.connection.http.Httpx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateChecker {

    /**
     * Number of qualifying checks skipped after a prompt; with 4, the fifth one shows the dialog
     * again.
     */
    private final static int SHOW_TIME = 4;
    private Context context;
    private String appID;

    public UpdateChecker(String appID, Context context) {
        this.appID = appID;
        this.context = context;
    }

    /**
     * Requires the manufacturer to match, then accepts the model by exact name, a "KF" prefix, or
     * the lower-cased name appearing anywhere.
     */
    public static boolean isKindleFire() {
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&
                (android.os.Build.MODEL.equalsIgnoreCase("Kindle Fire") ||
                        android.os.Build.MODEL.startsWith("KF") ||
                        android.os.Build.MODEL.toLowerCase().contains("kindle fire"))) {
            return true;
        } else {
            return false;
        }
    }

    public void checkVersion() {
        new CheckVersionTask().execute();
    }

    /**
     * Compares the first three dot-separated numeric segments, most significant first: 2.10.0
     * beats 2.9.5 because 10 > 9 at the second segment. Segments past the third are ignored. A
     * missing or non-numeric segment that is needed throws, is caught, and gives false, so 1.2
     * against 1.2.0 returns false. Boxed values are compared with equals, since == would compare
     * identity.
     */
    public static boolean isMarketVersionHigher(String marketVersion, String currentVersion) {
        try {
            String[] marketVersionSegments = marketVersion.split("\\.");
            String[] currentVersionSegments = currentVersion.split("\\.");

            if (Integer.valueOf(marketVersionSegments[0]) > Integer.valueOf(currentVersionSegments[0]))
                return true;
            if (Integer.valueOf(marketVersionSegments[0]).equals(Integer.valueOf(currentVersionSegments[0])) && Integer.valueOf(marketVersionSegments[1]) > Integer.valueOf(currentVersionSegments[1]))
                return true;
            if (Integer.valueOf(marketVersionSegments[0]).equals(Integer.valueOf(currentVersionSegments[0])) && Integer.valueOf(marketVersionSegments[1]).equals(Integer.valueOf(currentVersionSegments[1])) && Integer.valueOf(marketVersionSegments[2]) > Integer.valueOf(currentVersionSegments[2]))
                return true;

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private class CheckVersionTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the UI thread. Any failure, including no regex match on an empty page, returns
         * null.
         */
        @Override
        protected String doInBackground(Void... args) {
            try {
                String marketVersion = "";
                if (isKindleFire()) {
                    marketVersion = getAmazonVersion();
                } else {
                    marketVersion = getGoogleVersion();
                }
                // Removing spaces lets store text with padding split into clean numeric segments.
                marketVersion = marketVersion.replace(" ", "");

                return marketVersion;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String marketVersion) {
            try {
                if (marketVersion != null) {
                    String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                    if (isMarketVersionHigher(marketVersion, currentVersion)) {
                        // Zero means no prompt is pending; any other value uses up this check by
                        // decrementing instead of showing.
                        if (SavedValues.getMissedTimes() == 0) {
                            showUpdateDialog();
                        } else {
                            SavedValues.setMissedTimes(SavedValues.getMissedTimes() - 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(marketVersion);
        }

    }

    /**
     * Appends appID to BuildConfig.BACKEND_URL's details path and returns group 2: the text after
     * softwareVersion"> up to the next '<'. With no match, group throws IllegalStateException,
     * which doInBackground catches.
     */
    public String getGoogleVersion() {
        String html = GetHtml(com.calravel.BuildConfig.BACKEND_URL + "/store/apps/details?id=" + appID);
        Matcher matcher = Pattern.compile("(softwareVersion\">)([^<]*)").matcher(html);
        matcher.find();
        return matcher.group(2);
    }

    public String getAmazonVersion() {
        String html = GetHtml("http://www.amazon.com/gp/mas/dl/android?p=" + appID);
        Matcher matcher = Pattern.compile("Version:</strong>[^<]*</li").matcher(html);
        matcher.find();
        // group(0) runs from "Version:</strong>" to "</li". The substring starts two characters
        // past its first '>', skipping the '>' and the character after it, and ends just before
        // "</li".
        return matcher.group(0).substring(matcher.group(0).indexOf(">") + 2, matcher.group(0).indexOf("</li"));
    }

    /**
     * Sends a fixed User-Agent header and returns the response body. Any failure returns an empty
     * string, which then fails the caller's regex match.
     */
    public String GetHtml(String urlvalue) {
        String strMain = "";

        try {

            strMain = Httpx.request(urlvalue)
                    .header("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)")
                    .execute().body().string();

        } catch (Exception e) {

        }
        return strMain;
    }

    public void showUpdateDialog() {
        // The throttle is reset before the dialog is built, so it stays set even if show() throws.
        SavedValues.setMissedTimes(SHOW_TIME);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.update_checker_update_available_title));
        dialog.setMessage(context.getString(R.string.update_checker_update_available_message));
        dialog.setCancelable(false);
        dialog.setPositiveButton(context.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the store listing: the web page on matching devices, otherwise
                        // the market: URI, with the Play web page as fallback when no app handles
                        // market:.
                        if (isKindleFire()) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appID)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID)));
                            } catch (ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appID)));
                            }
                        }
                    }
                });
        // No only closes the dialog; the throttle was already reset when it was shown.
        dialog.setNegativeButton(context.getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
