/*
 * Starts the web login activity when the login button is tapped. Once the host activity forwards
 * the matching result, it passes the returned account name to the callback. The host must relay
 * onActivityResult here, and the button's context must be an Activity.
 */
package com.calravel.pra.allegsw.membership;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calravel.R;
import com.calravel.pra.registration.app.SignInHelperCallback;

public class AllegswMembershipLoginHelper implements View.OnClickListener {

    private final Context mContext;
    private SignInHelperCallback mCallback;
    private int mRequestCode;

    public AllegswMembershipLoginHelper(View button, int requestCode, SignInHelperCallback callback) {
        mContext = button.getContext();
        mRequestCode = requestCode;
        mCallback = callback;

        button.setOnClickListener(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for this helper's own request code is handled; other results, including
        // a cancelled login, are ignored.
        if ((requestCode == mRequestCode)
                && (resultCode == Activity.RESULT_OK)) {
            final String username = data.getStringExtra(AllegswMembershipWebLoginActivity.EXTRA_ACCOUNT_NAME);
            mCallback.onUserFound(username, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_button) {
            openWebLoginActivity(mContext);
        }
    }

    public void openWebLoginActivity(Context context) {
        // The cast requires the button's context to be an Activity and throws otherwise.
        final Intent intent = new Intent(context, AllegswMembershipWebLoginActivity.class);
        ((Activity) context).startActivityForResult(intent, mRequestCode);
    }
}
