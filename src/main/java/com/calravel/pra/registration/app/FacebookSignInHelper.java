/*
 * Connects a sign-in button to Facebook login and reports the user's email, first name and last
 * name to a SignInHelperCallback. A click reuses the current access token if there is one,
 * otherwise starts a login asking for the email permission; a successful login leads to the same
 * account request. The account data comes from an asynchronous Graph "me" request whose JSON is
 * read field by field, with absent fields passed on as null. The host must forward its activity
 * results through onActivityResult so the login result reaches this helper; cancelled or failed
 * logins produce no callback.
 */
package com.calravel.pra.registration.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignInHelper
        implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback,
        View.OnClickListener
{
    private static final String TAG = "FacebookSignInHelper";
    private static final String EMAIL = "email";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";

    /**
     * Receives forwarded activity results and hands them to the LoginManager callback registered
     * in the constructor.
     */
    private final CallbackManager mFbCallbackManager;
    private final SignInHelperCallback mCallback;

    public FacebookSignInHelper(View signInButton, SignInHelperCallback callback) {
        mCallback = callback;
        mFbCallbackManager = CallbackManager.Factory.create();
        signInButton.setOnClickListener(this);
        // LoginManager is a shared instance, so this registration routes its login results to this
        // helper's onSuccess, onCancel and onError.
        LoginManager.getInstance().registerCallback(mFbCallbackManager, this);
    }

    /**
     * The hosting activity must call this from its own onActivityResult, or the login result never
     * arrives.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The button must live in an Activity context; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) v.getContext();
        List<String> permissions = Arrays.asList(EMAIL);
        // An existing token skips the login screen and goes straight to the account request.
        if (accessToken == null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
            loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            loginManager.logInWithReadPermissions(activity, permissions);
        } else {
            requestAccountData(accessToken);
        }
    }

    @Override // facebook login callback
    public void onSuccess(LoginResult loginResult) {
        requestAccountData(loginResult.getAccessToken());
    }

    @Override // facebook login callback
    public void onCancel() {
        // just do nothing
    }

    @Override // facebook login callback
    public void onError(FacebookException error) {
        // TODO: add error logging if needed
    }

    @Override // graph request callback
    public void onCompleted(JSONObject object, GraphResponse response) {
        // Each field is read independently; a response lacking last_name, for example, still
        // reports email and first name with a null last name.
        String email = getField(object, EMAIL);
        String firstName = getField(object, FIRST_NAME);
        String lastName = getField(object, LAST_NAME);
        mCallback.onUserFound(email, firstName, lastName);
    }

    private void requestAccountData(AccessToken accessToken) {
        // The user's login lets the SDK ask Graph (the manifest keeps its auto-init off, which refuses every request).
        FacebookSdk.fullyInitialize();
        GraphRequest request = GraphRequest.newMeRequest(accessToken, this);
        Bundle parameters = new Bundle();
        // Limits the Graph response to the three fields read in onCompleted, joined as a
        // comma-separated list.
        parameters.putString("fields", Joiner.on(',').join(EMAIL, FIRST_NAME, LAST_NAME));
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns null both when the field is absent and when it cannot be read as a string, logging a
     * debug message in each case.
     */
    private String getField(JSONObject object, String field) {
        try {
            if (object.has(field)) {
                return object.getString(field);
            } else {
                Log.d(TAG, "Field `" + field + "` is absent");
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error parsing JSON");
        }
        return null;
    }
}
