/*
 * Shows a registration form and acts as the view for the registration presenter, which drives what
 * is shown and reacts to user actions. The form is inflated in onCreate but only becomes the
 * content when the presenter calls displayForm. A submit can start from the login button, the
 * Enter key or the keyboard Done action on the password field, and each path records the email
 * before calling presenter.onSubmitForm, which then reads the fields through the getters. Google
 * and Facebook helpers report back through onUserFound, and activity results are passed on to
 * whichever helpers exist. The activity ends with RESULT_OK on success and RESULT_CANCELED on
 * back.
 */
package com.calravel.pra.registration.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.registration.Registration;
import com.calravel.utils.DialogUtils;

public class RegistrationActivity extends BaseActivity
        implements Registration.View,
                   View.OnClickListener,
                   View.OnKeyListener,
                   TextView.OnEditorActionListener,
                   SignInHelperCallback {

    /**
     * Request code handed to GoogleSignInHelper when it is created in displayForm.
     */
    private static final int RC_SIGN_IN = 1;

    private static final String TAG = RegistrationActivity.class.getSimpleName();

    private Registration.Presenter presenter;

    private FacebookSignInHelper facebookSignInHelper;
    private GoogleSignInHelper googleSignInHelper;

    private View form;
    private TextView firstName;
    private TextView lastName;
    private TextView email;
    private TextView password;
    private View loginButton;
    private View loginGoogleBtn;
    private View loginFbBtn;
    private View skip;
    private ProgressDialog progress;
    /**
     * Set at submit time or from a third-party sign-in, and read by showResetPasswordPrompt, so
     * the dialog names the address that was actually submitted, not whatever the email field holds
     * now.
     */
    private String lastSubmittedEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        // The form is inflated here and shown later by displayForm()
        this.form = View.inflate(this, R.layout.registration__activity_registration, null);
        // Views are looked up in the detached form rather than the activity, because
        // setContentView has not run yet.
        firstName = Ui.find(form, R.id.first_name);
        lastName = Ui.find(form, R.id.last_name);
        email = Ui.find(form, R.id.email);
        password = Ui.find(form, R.id.password);
        loginButton = Ui.find(form, R.id.login);
        loginGoogleBtn = Ui.find(form, R.id.login_with_google);
        loginFbBtn = Ui.find(form, R.id.login_with_facebook);
        skip = Ui.find(form, R.id.skip);

        // Masks the password characters in code, whatever the layout sets.
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setOnEditorActionListener(this);
        password.setOnKeyListener(this);
        loginButton.setOnClickListener(this);
        skip.setOnClickListener(this);

        // The Facebook helper exists only when the SDK is initialized; otherwise the field stays
        // null and onActivityResult skips it.
        if (FacebookSdk.isInitialized())
            facebookSignInHelper = new FacebookSignInHelper(loginFbBtn, this);

        // The presenter is created last, so any view callbacks it makes during initialize() find
        // every view field already set.
        presenter = new PresenterImpl(this);
        presenter.initialize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result to the Google Sign-In or Facebook Sign-In.
        if (googleSignInHelper != null)
            googleSignInHelper.onActivityResult(requestCode, resultCode, data);
        if (facebookSignInHelper != null)
            facebookSignInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives a cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void displayForm(Registration.FormConfig formConfig) {
        // The form is attached only at this point; before this call the activity shows none of it.
        setContentView(form);
        Ui.setVisibility(skip, formConfig.skippable);
        Ui.setDisplaying(loginGoogleBtn, formConfig.hasGoogleSignIn);

        // The Google helper is built only when the config offers Google sign-in; otherwise it
        // stays null and activity results skip it.
        if (formConfig.hasGoogleSignIn)
            googleSignInHelper = new GoogleSignInHelper(this, loginGoogleBtn, RC_SIGN_IN, this, true);

        initHideKeyboardAction();
    }

    @Override
    public String getFirstName() {
        // Each getter trims the text; for the password this drops leading and trailing spaces.
        return firstName.getText().toString().trim();
    }

    @Override
    public String getLastName() {
        return lastName.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return email.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return password.getText().toString().trim();
    }

    @Override
    public void showEmailError(String error) {
        email.setError(getString(R.string.registration__error_invalid_email));
    }

    @Override
    public void showPasswordError(String error) {
        password.setError(error);
    }

    @Override
    public void showResetPasswordPrompt() {
        // The string resource is formatted with lastSubmittedEmail and then parsed as HTML, so the
        // resource text may contain markup.
        final Spanned msg = Html.fromHtml(getString(R.string.registration__reset_password_dialog, lastSubmittedEmail));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.registration__error_login_failure))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.registration__reset_password), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button reaches the presenter; the cancel button just
                        // closes the dialog.
                        presenter.onResetPassword();
                    }
                })
                .setNegativeButton(getString(R.string.popup_cancel), null)
                .show();
    }

    @Override
    public void gotoResetPasswordScreen() {
        // Opens the reset page built from BACKEND_URL in whatever app handles ACTION_VIEW, usually
        // a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(com.calravel.BuildConfig.BACKEND_URL + "/user/reset_request")));
    }

    @Override
    public void goSuccess() {
        // RESULT_OK is set before finish() so the caller can tell success from a back press.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showErrorServiceUnavailable() {
        DialogUtils.showErrorDialog(this, R.string.registration_service_unavailable);
    }

    @Override
    public void showProgress() {
        // Dismissing first means a second showProgress call never leaves an earlier dialog on
        // screen without a reference to it.
        hideProgress();
        progress = DialogUtils.showProgressDialog(this);
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            // Clearing the field makes repeated hideProgress calls do nothing.
            progress = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // The email is captured before the presenter runs, so a later reset prompt can
                // name it.
                lastSubmittedEmail = getEmail();
                presenter.onSubmitForm();
                break;
            case R.id.skip:
                presenter.onSkip();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.password) {
            // The keyboard path updates lastSubmittedEmail, like the login button.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                lastSubmittedEmail = getEmail();
                presenter.onSubmitForm();
            }
        }
        // Returning false leaves the key event unconsumed, so normal key handling still runs.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.password) {
            // Only the Done action submits; other editor actions are ignored.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                lastSubmittedEmail = getEmail();
                presenter.onSubmitForm();
            }
        }
        return false;
    }

    @Override
    public void onUserFound(@Nullable String email, @Nullable String firstName, @Nullable String lastName) {
        // The email is stored even when it is null; a null email is treated as a service failure
        // rather than a submit.
        this.lastSubmittedEmail = email;
        if (email != null) {
            // First and last name may be null here; only the email is checked.
            Registration.FormData formData = new Registration.FormData();
            formData.firstName = firstName;
            formData.lastName = lastName;
            formData.email = email;
            presenter.onThirdPartySubmit(formData);
        } else {
            showErrorServiceUnavailable();
        }
    }

    private void initHideKeyboardAction() {
        // Tapping the form background (not a child control that takes the click) hides the soft
        // keyboard for each of the four fields.
        form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            }
        });
    }
}
