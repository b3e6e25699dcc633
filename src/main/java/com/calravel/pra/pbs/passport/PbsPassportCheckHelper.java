/*
 * Lets a button open PassportCheckActivity for a result, and turns an OK result carrying the
 * request code given at construction into onUserFound with the returned e-mail and two nulls. The
 * host must forward its own onActivityResult calls here, because the helper sees results no other
 * way.
 */
package com.calravel.pra.pbs.passport;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calravel.pra.registration.app.SignInHelperCallback;

/**
 * Wires a button to the PBS account web login and hands the e-mail it returns to the callback.
 */
class PbsPassportCheckHelper implements View.OnClickListener {

    private final int mRequestCode;
    private final SignInHelperCallback mCallback;

    PbsPassportCheckHelper(View button, int requestCode, SignInHelperCallback callback) {
        mRequestCode = requestCode;
        mCallback = callback;
        button.setOnClickListener(this);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and cancelled ones, are dropped and never reach the
        // callback.
        if (requestCode == mRequestCode && resultCode == Activity.RESULT_OK) {
            mCallback.onUserFound(data.getStringExtra(PassportCheckActivity.EXTRA_EMAIL), null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // The button's context must be an Activity, or this cast throws.
        final Activity activity = (Activity) v.getContext();
        activity.startActivityForResult(new Intent(activity, PassportCheckActivity.class), mRequestCode);
    }
}
