/*
 * Registers or logs in a user against RbmApi and keeps the resulting credentials in the
 * registration model. checkLogin returns a stored form configuration if there is one; otherwise it
 * verifies stored credentials or, with none stored, registers a default user built from the device
 * installation id. Registration first tries to update a user with the new login and password and
 * creates the user only if that fails. Every server call first sets credentials on the shared
 * RbmApi instance, so the credentials in use are whatever the last call set. Results come back as
 * Try values; loginOrRegister throws instead.
 */
package com.calravel.pra.registration.app;

import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.exception.LoginException;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmRequestErrorException;
import com.calravel.rbm.data.User;

import java.io.IOException;

public class InteractorImpl implements Registration.Interactor {
    @SuppressWarnings("unused")
    private static final String TAG = "Registration.Interactor";

    /**
     * Model and API are taken from the app context once, when the interactor is created.
     */
    private final Registration.Model mModel = App.ctx().model().registration();
    private final RbmApi mRbmApi = App.ctx().model().getRbmApi();

    @Override
    public Try<Registration.FormConfig> checkLogin() {
        Registration.FormConfig config = mModel.getRegistrationFormConfig();
        // A non-null config is returned without any server call, meaning the form should be shown.
        if (config != null) {
            return Try.success(config);
        }
        // Try.of turns a rejected stored login or a failed default registration into a failed Try;
        // success carries null, meaning no form is needed.
        return Try.of(() -> {
            mModel.getCreds()
                    .executeIfPresent(this::checkCreds)
                    .executeIfAbsent(() -> register().get());
            return null;
        });
    }

    @Override
    public Try<Void> register(Registration.FormData data) {
        return registerImpl(createUser(data));
    }

    @Override
    public Try<Void> register() {
        // The skip counter only advances when the default registration succeeded.
        Try<Void> result = registerImpl(createDefaultUser());
        if (result.isSuccess()) {
            mModel.countSkip();
        }
        return result;
    }

    /**
     * Throws LoginException for a null or empty username or password; otherwise any exception from
     * getUser, not only an authentication one, leads to creating the user, and credentials are
     * stored only after getUser or createUser returns normally.
     */
    public void loginOrRegister(String username, String password, String email, int stationId) throws AuthenticationException, IOException, RbmRequestErrorException, LoginException {
        if (Strings.nullToEmpty(username).isEmpty()) {
            throw new LoginException("user name is empty");
        }
        if (Strings.nullToEmpty(password).isEmpty()) {
            throw new LoginException("password is empty");
        }
        Credentials creds = new Credentials(username, password);
        mRbmApi.setCredentials(creds);
        try {
            mRbmApi.getUser();
        } catch (Exception e) {
            User newUser = new User();
            newUser.firstName = username;
            newUser.lastName = username;
            newUser.login = username;
            newUser.email = email;
            newUser.password = password;
            newUser.passwordConfirmation = password;
            newUser.defaultStationId = stationId;
            newUser.membershipStationId = stationId;
            mRbmApi.createUser(newUser);
        }
        mModel.storeCreds(creds);
    }

    private void checkCreds(Credentials creds) {
        tryToGetUser(creds).get();
    }

    /**
     * Credentials reach the model only on success; a failure passes the original exception on
     * unchanged.
     */
    private Try<Void> registerImpl(User user) {
        Try<Credentials> res = tryToRegister(user);
        if (res.isFailure()) {
            return Try.failure(res.getException());
        }
        mModel.storeCreds(res.get());
        return Try.success(LangUtils.VOID);
    }

    private Try<Credentials> tryToRegister(User newUser) {
        // An update authenticated with the new user's own login and password succeeds when that
        // account already exists, so registering again with the same credentials reuses the
        // account.
        Try<Credentials> result = tryToUpdate(newUser);
        if (result.isSuccess()) {
            return result;
        }
        // updating failed, so create the user instead
        return tryToCreate(newUser);
    }

    private Try<Credentials> tryToUpdate(User newUser) {
        return Try.of(() -> {
            Credentials creds = new Credentials(newUser.login, newUser.password);
            // The shared API must hold the new credentials before updateUser, since the update is
            // sent as that user.
            mRbmApi.setCredentials(creds);
            mRbmApi.updateUser(newUser);
            return creds;
        });
    }

    private Try<User> tryToGetUser(Credentials creds) {
        return Try.of(() -> {
            mRbmApi.setCredentials(creds);
            return mRbmApi.getUser();
        });
    }

    private Try<Credentials> tryToCreate(User newUser) {
        // The credentials returned by createUser are what registerImpl stores.
        return Try.of(() -> mRbmApi.createUser(newUser));
    }

    // helpers

    private User createUser(Registration.FormData data) {
        // The configured station id becomes both the default and the membership station.
        int stationId = SettingsProvider.getInstance().getStationId();
        User user = new User();
        user.firstName = data.firstName;
        user.lastName = data.lastName;
        user.email = data.email;
        user.login = data.email;
        user.password = data.password;
        user.passwordConfirmation = data.password;
        user.defaultStationId = stationId;
        user.membershipStationId = stationId;
        return user;
    }

    /**
     * The installation id fills the names, login and password, so the same device always produces
     * the same default credentials; the email is left empty.
     */
    private User createDefaultUser() {
        int stationId = App.getSettings().getStationId();
        String installationId = App.ctx().getDeviceInstallationId();
        User user = new User();
        user.firstName = installationId;
        user.lastName = installationId;
        user.email = "";
        user.login = installationId;
        user.password = installationId;
        user.passwordConfirmation = installationId;
        user.defaultStationId = stationId;
        user.membershipStationId = stationId;
        return user;
    }

    private boolean isLoginTakenError(Exception cause) {
        return (
                cause instanceof RbmRequestErrorException
                        && ((RbmRequestErrorException) cause).contains("Login has already been taken")
        );
    }
}
