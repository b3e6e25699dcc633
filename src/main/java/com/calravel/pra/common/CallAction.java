/*
 * Places a phone call to the number given at construction. perform asks for the CALL_PHONE
 * permission on the activity, and once that request signals success, onSuccess starts an
 * ACTION_CALL intent for a tel: URI built from the stored number.
 */
package com.calravel.pra.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravel.commons.android.app.Permissions;

public class CallAction {
    private final String mPhone;

    public CallAction(String phone) {
        mPhone = phone;
    }

    public void perform(Context context) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException before the permission is requested.
        final Activity activity = (Activity)context;

        Permissions.askFor(Manifest.permission.CALL_PHONE)
                .on(activity)
                .subscribe(
                        () -> onSuccess(activity)
                );
    }

    private void onSuccess(Activity activity) throws SecurityException {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mPhone));
        activity.startActivity(callIntent);
    }
}
