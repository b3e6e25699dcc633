/*
 * Static helpers that build and show AlertDialogs for errors, alerts, info, progress and station
 * donations. Titles and messages given as resource ids are resolved through the application
 * context from App.ctx(), while the dialog itself is built on the caller's context. Each show call
 * is wrapped in a catch that prints the stack trace, so a dialog that cannot be shown is dropped
 * instead of throwing to the caller.
 */
package com.calravel.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calravel.App;
import com.calravel.R;
import com.calravel.exception.NetworkException;
import com.calravel.pra.common.CallAction;
import com.calravel.rbm.data.Station;

public class DialogUtils {

    public static void showErrorDialog(Context context, String message) {
        showDialog(context, getString(R.string.error_prefix), message);
    }

    public static void showErrorDialog(Context context, int messageId) {
        showErrorDialog(context, getString(messageId));
    }

    public static void showNoNetworkDialog(Context context) {
        showDialog(context, getString(R.string.no_network_title), getString(R.string.no_network_description));
    }

    /**
     * A NetworkException gets the no-network dialog instead of its message. A null error shows the
     * unknown-error text, and any other error shows its getMessage(), which may itself be null.
     */
    public static void showErrorDialog(Context context, Throwable error) {
        if (error instanceof NetworkException) {
            showNoNetworkDialog(context);
            return;
        }
        String message;
        if (error == null) {
            message = getString(R.string.unknown_error);
        } else {
            message = error.getMessage();
        }
        showErrorDialog(context, message);
    }

    public static void showAlertDialog(Context context, String message) {
        showDialog(context, getString(R.string.alert), message);
    }

    public static void showInfoDialog(Context context, String message) {
        showDialog(context, getString(R.string.info), message);
    }

    public static void showDialog(Context context, int title, int message) {
        showDialog(context, getString(title), getString(message));
    }

    public static void showDialog(Context context, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The only button sits in the negative slot and just cancels; because the dialog is
        // cancelable, back also closes it. Its label comes from the passed context, unlike the
        // title.
        builder.setMessage(message).setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_utils_ok), (dialog, id) ->
                        dialog.cancel()
                );


        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the static helpers take a bare resource id without needing a caller's context.
     */
    private static String getString(int messageId) {
        return App.ctx().getString(messageId);
    }

    /**
     * Returns null when showing fails, so callers must check before dismissing; the dialog has an
     * empty title and indeterminate progress.
     */
    public static ProgressDialog showProgressDialog(Context context) {

        ProgressDialog progressDialog = null;
        try {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.progress_message), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progressDialog;
    }

    /**
     * The station's SMS donation text is the message. Yes opens an sms: URI addressed to the
     * station's donation number, with its donation message put in the sms_body extra; No only
     * closes the popup.
     */
    public static void showDonationDialog(final Station currentStation,final Context context) {

        AlertDialog popup = new AlertDialog.Builder(context).create();
        popup.setTitle(getString(R.string.popup_donation_title));
        popup.setMessage(currentStation.getSmsDonationText());
        popup.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String number = currentStation.getSmsDonationNumber();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                intent.putExtra("sms_body", currentStation.getSmsDonationMessage());
                context.startActivity(intent);
            }
        });
        popup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        popup.setIcon(android.R.drawable.ic_dialog_info);
        try {
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showDonationPhoneDialog(final Station currentStation, final Context context) {

        AlertDialog popup = new AlertDialog.Builder(context).create();
        popup.setTitle(getString(R.string.popup_donation_phone));
        // The call_alert string is used as a format pattern, with the donation phone as its one
        // argument.
        popup.setMessage(String.format(getString(R.string.call_alert), currentStation.getDonationPhone()));
        popup.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes hands the donation phone and the caller's context to CallAction; No just
                // closes the popup.
                new CallAction(currentStation.getDonationPhone()).perform(context);
            }
        });
        popup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        popup.setIcon(android.R.drawable.ic_dialog_info);
        try {
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
