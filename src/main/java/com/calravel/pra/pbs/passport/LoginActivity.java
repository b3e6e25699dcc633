/*
 * Hosts the passport sign-in screen. A LoginView and a LogoutView are stacked in one window, and
 * only one of them is visible, chosen by whether the passport manager already has an authorized
 * user. Results from sign-in activities arrive in onActivityResult and go to the LoginView, which
 * owns the sign-in helpers. Logging in or out restarts the app.
 */
package com.calravel.pra.pbs.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.pra.common.view.LogoutView;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Distinct request codes let each sign-in helper recognise its own activity result.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1;
    private static final int RC_PBS_SIGN_IN = 2;

    private LoginView mLoginView;
    private LogoutView mLogoutView;
    private PbsPassportManager mPbsPassportManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLoginView = createLoginView(this));
        // Added on top of the login view at full size; visibility alone decides which one the user
        // sees.
        addContentView(mLogoutView = createLogoutView(this, this), new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        mPbsPassportManager = App.ctx().pbsCove();

        if (mPbsPassportManager.isUserAuthorized()) {
            displayLogoutView();
        } else {
            displayLoginView();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the LoginView, which hands it to each of its helpers to match on
        // request code.
        mLoginView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.logout_button) {
            onLogout();
        }
    }

    private void displayLoginView() {
        mLogoutView.setVisibility(View.GONE);
        mLoginView.setVisibility(View.VISIBLE);
    }

    private void displayLogoutView() {
        mLoginView.setVisibility(View.GONE);
        mLogoutView.setVisibility(View.VISIBLE);
        mLogoutView.setUserName(mPbsPassportManager.getUserEmail());
    }

    void onLogin() {
        // Called by LoginView.goSuccess once the presenter has accepted the email.
        App.restart(this);
    }

    void onLogout() {
        App.toast(getString(R.string.authenticated_logged_out));
        // Clears the stored email and the last vault check time before the restart.
        mPbsPassportManager.logoff();
        App.restart(this);
    }

    private static LoginView createLoginView(final LoginActivity o) {
        // The LoginView gets this activity as its context, and its goSuccess later casts that
        // context back to LoginActivity.
        return new LoginView(o, RC_GOOGLE_SIGN_IN, RC_PBS_SIGN_IN);
    }

    private static LogoutView createLogoutView(final Context ctx, final android.view.View.OnClickListener clickListener) {
        final LogoutView res = new LogoutView(ctx);
        res.setTitle(R.string.pbs_passport_logout_title);
        res.setDescription(R.string.pbs_passport_logout_description);
        res.setButtonText(R.string.pbs_passport_logout_button);
        res.setButtonColors(R.color.pbs_passport_logout_button_normal,
                R.color.pbs_passport_logout_button_pressed,
                R.color.pbs_passport_logout_button_stroke,
                R.color.pbs_passport_logout_button_text_color);
        res.setBackgroundResource(R.color.pbs_passport_logout_screen_bg);
        res.setTextColor(R.color.pbs_passport_logout_text_color);
        res.setOnLogoutClickListener(clickListener);
        return res;
    }

    public static void start(final Context ctx) {
        // When passport is disabled, only a toast is shown and the screen is not opened.
        if (App.ctx().pbsCove().isPassportEnabled())
            ctx.startActivity(new Intent(ctx, LoginActivity.class));
        else
            App.toast(ctx.getString(R.string.authenticated_feature_disabled));
    }
}
