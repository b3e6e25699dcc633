package com.calravel.pra.registration;

import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.pra.common.mvp.WithProgress;
import com.calravel.rbm.Credentials;

/**
 * Contract of the registration screen: model, interactor, presenter and view.
 */
public interface Registration {

    interface Model {
        boolean isValidEmail(String email);

        Optional<Credentials> getCreds();

        void storeCreds(Credentials creds);

        void countSkip();

        /**
         * Null when the registration form should not be shown.
         */
        @Nullable
        FormConfig getRegistrationFormConfig();
    }

    /**
     * How the form is shown: whether it can be skipped and whether Google sign-in is offered.
     */
    class FormConfig {
        public boolean skippable;
        public boolean hasGoogleSignIn;
    }

    class FormData {
        public String firstName;
        public String lastName;
        public String email;
        public String password;
    }

    interface Interactor {
        /**
         * A success holding a config means the form must be shown; a success holding null means
         * the user is registered.
         */
        Try<FormConfig> checkLogin();

        Try<Void> register(FormData data);

        /**
         * Registers the device itself, without form data.
         */
        Try<Void> register();
    }

    interface Presenter {
        void initialize();

        void onSubmitForm();

        void onSkip();

        void onResetPassword();

        void onThirdPartySubmit(FormData data);
    }

    interface View extends WithProgress {
        void displayForm(FormConfig formConfig);

        String getFirstName();

        String getLastName();

        String getEmail();

        String getPassword();

        void showEmailError(String error);

        void showPasswordError(String error);

        void showResetPasswordPrompt();

        void gotoResetPasswordScreen();

        void goSuccess();

        void showErrorServiceUnavailable();
    }
}
