/*
 * Connects the registration screen to the interactor, running its calls through AsyncTaskWrapper
 * and turning the Try results into view updates. Each request shows progress first, and each
 * callback path hides it again. initialize checks whether a form is needed; form submission
 * validates email and password before registering; skip registers the default user; third-party
 * sign-in registers with the email as password. Failures whose cause means the login exists or was
 * rejected lead to the reset-password prompt, and all others lead to the service-unavailable
 * error.
 */
package com.calravel.pra.registration.app;

import android.util.Log;

import com.calravel.App;
import com.calravel.commons.android.app.AsyncTaskWrapper;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.exception.LoginException;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.RbmRequestErrorException;

class PresenterImpl implements Registration.Presenter {
    private static final String TAG = "Registration.Presenter";

    private final Registration.View mView;
    private final Registration.Interactor mInteractor;
    /**
     * Interactor calls go through request(listener), so their results reach that listener's
     * onRequestSuccess or onRequestFailure instead of being returned.
     */
    private final AsyncTaskWrapper<Registration.Interactor> mInteractorAsync;
    private final Registration.Model mRegModel;

    /**
     * Both callbacks are created once and reused for every request of their kind.
     */
    private final RegistrationCallback mRegistrationCallback;
    private final CheckCallback mCheckLoginCallback;

    /**
     * Constructor.
     * @param view  Implementation of {@link Registration.View} interface to communicate with.
     */
    PresenterImpl(Registration.View view) {
        mView = view;

        mInteractor = new InteractorImpl();
        mInteractorAsync = new AsyncTaskWrapper<>(Registration.Interactor.class, mInteractor);
        mRegModel = App.ctx().model().registration();

        mRegistrationCallback = new RegistrationCallback();
        mCheckLoginCallback = new CheckCallback();
    }

    @Override // Registration.Presenter interface
    public void initialize() {
        mView.showProgress();
        mInteractorAsync.request(mCheckLoginCallback).checkLogin();
    }

    @Override // Registration.Presenter interface
    public void onSubmitForm() {
        String email = mView.getEmail();
        // Every check runs even after one fails, so email and password errors can be shown
        // together.
        boolean valid = true;
        if (email.isEmpty()) {
            mView.showEmailError("Can't be empty");
            valid = false;
        }
        if(!mRegModel.isValidEmail(email)){
            mView.showEmailError("Invalid email");
            valid = false;
        }
        String password = mView.getPassword();
        // An empty password also fails the length check below, so its last message is the
        // too-short one.
        if (password.isEmpty()) {
            mView.showPasswordError("Can't be empty");
            valid = false;
        }
        // At least four characters are required: "abc" is rejected, "abcd" passes.
        if (password.length() < 4) {
            mView.showPasswordError("Password is too short");
            valid = false;
        }
        // TODO: additional validation?

        if (valid) {
            Registration.FormData data = new Registration.FormData();
            data.firstName = mView.getFirstName();
            data.lastName = mView.getLastName();
            data.email = email;
            data.password = password;

            mView.showProgress();
            mInteractorAsync.request(mRegistrationCallback).register(data);
        }
    }

    @Override // Registration.Presenter interface
    public void onSkip() {
        mView.showProgress();
        mInteractorAsync.request(mRegistrationCallback).register();
    }

    @Override // Registration.Presenter interface
    public void onResetPassword() {
        mView.gotoResetPasswordScreen();
    }

    @Override // Registration.Presenter interface
    public void onThirdPartySubmit(Registration.FormData data) {
        mView.showProgress();
        // Using the email as password makes every sign-in with the same third-party email produce
        // the same credentials, so a repeat sign-in takes the update path in the interactor.
        data.password = data.email;
        mInteractorAsync.request(mRegistrationCallback).register(data);
    }

    private class CheckCallback implements RequestListener<Try<Registration.FormConfig>>
    {
        /**
         * Called when the request itself failed, as opposed to a failed Try delivered to
         * onRequestSuccess.
         */
        @Override
        public void onRequestFailure(RequestException exception) {
            mView.showErrorServiceUnavailable();
            mView.hideProgress();
        }

        @Override
        public void onRequestSuccess(Try<Registration.FormConfig> result) {
            if (result.isSuccess()) {
                Registration.FormConfig config = result.get();
                // A null config means stored or default credentials were accepted, so the form is
                // skipped.
                if (config != null) {
                    mView.displayForm(config);
                }
                else {
                    mView.goSuccess();
                }
            }
            else {
                Exception e = result.getException();
                // A server error saying the login is taken leads to the reset-password prompt; any
                // other failure is treated as the service being unavailable.
                if (e instanceof RbmRequestErrorException
                        && ((RbmRequestErrorException)e).contains("Login has already been taken")) {
                    mView.showResetPasswordPrompt();
                }
                else {
                    mView.showErrorServiceUnavailable();
                }
            }
            mView.hideProgress();
        }
    }

    private class RegistrationCallback implements RequestListener<Try<Void>>
    {
        @Override
        public void onRequestFailure(RequestException exception) {
            Log.e(TAG, "Error on rmb api request", exception.getCause());
            mView.showErrorServiceUnavailable();
            mView.hideProgress();
        }

        @Override
        public void onRequestSuccess(Try<Void> result) {
            // LoginException, AuthenticationException and a login-taken server error all lead to
            // the reset-password prompt; every other failure shows the service-unavailable error.
            if (result.isFailure()) {
                Exception e = result.getException();
                Log.e(TAG, "authentication exception ", e);
                if (e instanceof LoginException) {
                    mView.showResetPasswordPrompt();
                }
                else if (e instanceof AuthenticationException) {
                    mView.showResetPasswordPrompt();
                }
                else if (e instanceof RbmRequestErrorException
                        && ((RbmRequestErrorException)e).contains("Login has already been taken")) {
                    mView.showResetPasswordPrompt();
                }
                else {
                    mView.showErrorServiceUnavailable();
                }
            }
            else {
                mView.goSuccess();
            }
            mView.hideProgress();
        }
    }
}
