package com.calravel.pra.migration.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.migration.Migration;

public class MigrationHelper implements Migration.View, Migration.Presenter {
    private final Context mContext;

    /**
     * Private, so instances come only from check, which passes an Activity as the context the
     * AlertDialog is built on.
     */
    private MigrationHelper(Context context){
        mContext = context;
    }

    // Main

    public static void check(Activity activity){
        new MigrationHelper(activity).checkMigration();
    }

    // Helper

    @Override public void showMigrationPrompt(final String newApplicationId) {
        // The dialog has only a positive button, and choosing it goes straight to the store.
        new AlertDialog.Builder(mContext)
            .setMessage(R.string.migration__prompt)
            .setPositiveButton(R.string.migration__install, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    openPlayStore(newApplicationId);
                }
            })
        .show();
    }

    @Override public void checkMigration() {
        String newAppId = App.ctx().model().migration().getNewApplicationId();
        if( LangUtils.isNotEmpty(newAppId) )
            showMigrationPrompt(newAppId);
    }

    void openPlayStore(String newAppId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + newAppId));

        try {
            // Without an app that handles market links this throws ActivityNotFoundException,
            // which is caught so the tap simply does nothing.
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles market links; nothing to open.
        }
    }
}
