package com.calravel.pra.allegsw.membership.view;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.calravel.R;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginHelper;
import com.calravel.pra.registration.app.SignInHelperCallback;

/**
 * Login page of the station membership: its login button opens the web login, whose account name
 * goes to the hosting activity, which must be a {@link SignInHelperCallback}.
 */
public class LoginView extends LinearLayout {
    private static final int RC_WEB_LOGIN = 1;

    private final AllegswMembershipLoginHelper mLoginHelper;

    public LoginView(Context context) {
        super(context);
        inflate(context, R.layout.allegsw__view_login_page, this);
        mLoginHelper = new AllegswMembershipLoginHelper(findViewById(R.id.login_button), RC_WEB_LOGIN,
                (SignInHelperCallback) context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLoginHelper.onActivityResult(requestCode, resultCode, data);
    }
}
