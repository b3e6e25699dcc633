/*
 * Login page with passport, Google and, optionally, Facebook sign-in buttons, each wired to its
 * own helper. The helpers report the user's email through onUserFound, which passes it to the
 * presenter. The presenter then drives this view through the Login.View methods for progress,
 * errors, success and the learn more page. The host must forward activity results through
 * onActivityResult so each helper can pick up its own request code.
 */
package com.calravel.pra.pbs.passport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.calravel.R;
import com.calravel.pra.registration.app.FacebookSignInHelper;
import com.calravel.pra.registration.app.GoogleSignInHelper;
import com.calravel.pra.registration.app.SignInHelperCallback;
import com.calravel.utils.DialogUtils;

public class LoginView extends LinearLayout implements Login.View, SignInHelperCallback, android.view.View.OnClickListener {
    private final PbsPassportCheckHelper mPbsPassportCheckHelper;
    private final GoogleSignInHelper mGoogleSignInHelper;
    private final FacebookSignInHelper mFacebookSignInHelper;
    private final Login.Presenter mPresenter;
    private ProgressDialog mProgress;

    public LoginView(final FragmentActivity act, final int rcGoogleSignIn, final int rcPbsSignIn) {
        super(act);
        inflate(act, R.layout.pbs__view_login_page, this);

        final android.view.View pbsSignIn = findViewById(R.id.login_with_pbs);
        final android.view.View googleSignIn = findViewById(R.id.login_with_google);
        final android.view.View facebookSignIn = findViewById(R.id.login_with_facebook);

        // This view is passed to each helper as the callback that receives the signed-in user.
        mPbsPassportCheckHelper = new PbsPassportCheckHelper(pbsSignIn, rcPbsSignIn, this);
        mGoogleSignInHelper = new GoogleSignInHelper(act, googleSignIn, rcGoogleSignIn, this, true);
        // As on the registration screen, Facebook sign-in is wired only when its SDK is initialized.
        mFacebookSignInHelper = FacebookSdk.isInitialized() ? new FacebookSignInHelper(facebookSignIn, this) : null;
        findViewById(R.id.learn_more).setOnClickListener(this);

        mPresenter = new PresenterImpl(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPbsPassportCheckHelper.onActivityResult(requestCode, resultCode, data);
        mGoogleSignInHelper.onActivityResult(requestCode, resultCode, data);
        if (mFacebookSignInHelper != null)
            mFacebookSignInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showProgress() {
        // Dismisses any earlier dialog first, so repeated calls do not stack dialogs.
        hideProgress();
        mProgress = DialogUtils.showProgressDialog(getContext());
    }

    @Override
    public void hideProgress() {
        if (mProgress != null)
            mProgress.dismiss();
    }

    @Override
    public void showError(String msg) {
        DialogUtils.showErrorDialog(getContext(), msg);
    }

    /**
     * Works only when the view was created with a LoginActivity context, as
     * LoginActivity.createLoginView does; any other context fails the cast.
     */
    @Override
    public void goSuccess() {
        ((LoginActivity)getContext()).onLogin();
    }

    @Override
    public void goLearnMore() {
        PbsPassportUtils.startLearnMore(getContext());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.learn_more)
            goLearnMore();
    }

    @Override
    public void onUserFound(String email, String firstName, String lastName) {
        // Only the email is used; the first and last names are dropped.
        mPresenter.onEmailFetched(email);
    }
}
