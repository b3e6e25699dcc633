/*
 * Shows either a login screen or a logout screen for the membership, stacked in one window with
 * one visible at a time, chosen from the stored login state. A successful sign-in reaches
 * onUserFound through SignInHelperCallback, stores the account name and restarts the app. The
 * logout button clears the name and also restarts the app, so the new state is picked up on a
 * fresh start instead of by switching views in place.
 */
package com.calravel.pra.allegsw.membership;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.pra.allegsw.membership.view.LoginView;
import com.calravel.pra.common.view.LogoutView;
import com.calravel.pra.registration.app.SignInHelperCallback;

public class AllegswMembershipLoginActivity extends BaseActivity implements
        View.OnClickListener, SignInHelperCallback {

    private LoginView mLoginView;
    private LogoutView mLogoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(mLoginView = createLoginView(this));
        // The logout view is added full size on top of the login view; the visibility calls below
        // decide which one is shown.
        addContentView(mLogoutView = createLogoutView(this, this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (AllegswLoginIntegration.isAuthorized()) {
            displayLogoutView();
        } else {
            displayLoginView();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the login view; this activity reads none itself.
        mLoginView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.logout_button) {
            onLogout();
        }
    }

    @Override
    public void onUserFound(String accountName, String firstName, String lastName) {
        onLogin(accountName);
    }

    void onLogin(final String accountName) {
        AllegswLoginIntegration.setUsername(accountName);
        // Restart the application after a short delay.
        new Handler().postDelayed(() -> App.restart(this), 500);
    }

    void onLogout() {
        AllegswLoginIntegration.logout();
        // Restart the application after a short delay.
        new Handler().postDelayed(() -> App.restart(this), 2000);
    }

    private void displayLoginView() {
        mLogoutView.setVisibility(View.GONE);
        mLoginView.setVisibility(View.VISIBLE);
    }

    private void displayLogoutView() {
        mLoginView.setVisibility(View.GONE);
        mLogoutView.setVisibility(View.VISIBLE);
        // Shows the stored account name on the logout screen.
        mLogoutView.setUserName(AllegswLoginIntegration.getUsername());
    }

    private static LoginView createLoginView(Context context) {
        return new LoginView(context);
    }

    /**
     * Builds the logout screen from resources and routes its button to the given listener, which
     * is this activity's onClick.
     */
    private static LogoutView createLogoutView(
            Context context,
            View.OnClickListener listener) {
        final LogoutView view = new LogoutView(context);
        view.setTitle(R.string.allegsw__login_view_title);
        view.setDescription(R.string.allegsw__logout_view_description);
        view.setButtonText(R.string.authenticated_logout);
        view.setButtonColors(
                R.color.authenticated_login_button_normal,
                R.color.authenticated_login_button_pressed,
                R.color.authenticated_login_button_stroke,
                R.color.authenticated_login_button_text_color);
        view.setBackgroundResource(R.color.authenticated_login_screen_bg);
        view.setTextColor(R.color.authenticated_text_color);
        view.setOnLogoutClickListener(listener);

        return view;
    }
}
