/*
 * Connects a sign-in button to Google sign-in with the email scope and reports the account's
 * email, given name and family name to a SignInHelperCallback. The GoogleApiClient is auto-managed
 * by the activity, so it connects and disconnects with the activity's lifecycle. A click
 * optionally revokes access first, then starts the sign-in screen for the configured request code;
 * the host forwards activity results to onActivityResult, which handles only that code. Failures
 * and cancellations are reported as three null values through the same callback.
 */
package com.calravel.pra.registration.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInHelper implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Starting the sign-in screen from this activity makes the result come back to its
     * onActivityResult, which must forward it here.
     */
    private FragmentActivity mActivity;
    private final int mRequestCode;
    private final SignInHelperCallback mCallback;
    /**
     * When true, access is revoked after the client connects and again before each sign-in.
     */
    private final boolean mResetAccess;
    private final GoogleApiClient mGoogleApiClient;

    public GoogleSignInHelper(FragmentActivity activity, View signInButton, int requestCode, SignInHelperCallback callback, boolean resetAccess) {
        mActivity = activity;
        mRequestCode = requestCode;
        mCallback = callback;
        mResetAccess = resetAccess;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client to the activity's lifecycle and sends unresolved
        // connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        signInButton.setOnClickListener(this);
    }

    /**
     * Returns false for any other request code so the host can pass the result to other handlers;
     * true means the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        handleSignInResult(result);
        return true;
    }

    @Override
    public void onClick(View v) {
        performGoogleSignIn();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // TODO: is it the correct case?
        // TODO: try to call it in onClick to avoid onConnected function
        if (mResetAccess) {
            // The revoke result is not waited for here; only performGoogleSignIn chains work on
            // it.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    private void performGoogleSignIn() {
        // Access can only be revoked through a connected client; without a connection the
        // account selection starts directly.
        if (mResetAccess && mGoogleApiClient.isConnected()) {
            // Account selection starts once the revoke finishes, whatever status it returns.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            startAccountSelection();
                        }
                    });
        } else {
            startAccountSelection();
        }
    }

    private void startAccountSelection() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, mRequestCode);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // No result comes back when the sign-in screen returned no data (e.g. it was cancelled).
        boolean success = result != null && result.isSuccess();
        GoogleSignInAccount account = result != null ? result.getSignInAccount() : null;
        // A failed result and a missing account are reported the same way, as three nulls.
        if (!success || account == null) {
            mCallback.onUserFound(null, null, null);
        } else {
            String email = account.getEmail();
            String firstName = account.getGivenName();
            String lastName = account.getFamilyName();
            mCallback.onUserFound(email, firstName, lastName);
        }
    }
}
