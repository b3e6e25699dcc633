package com.calravel.start;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the start's device's Google accounts, as Play services hold them: the device has one Google account,
 * member@example.com (Member Example). The app's GoogleApiClient connects to Play services as theirs does (the
 * {@link Builder} builds a {@link Client}) and the calls made through it succeed; Play services' account chooser,
 * which the sign-in screen (the library's own SignInHubActivity) starts, answers as a user who picks that account
 * ({@link #isChooser}, {@link #chosen}; the AppDriver hands the answer back).
 */
public final class GoogleAccounts {

    /** The device's Google account. */
    public static final String EMAIL = "member@example.com";
    static final String GIVEN_NAME = "Member";
    static final String FAMILY_NAME = "Example";
    private static final String ID = "104201";

    private GoogleAccounts() {
    }

    /** Whether the intent starts Play services' account chooser (the sign-in screen asks it for an account). */
    public static boolean isChooser(Intent intent) {
        return "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction())
                && "com.google.android.gms".equals(intent.getPackage());
    }

    /** The chooser's result when the user picks the device's account: that account, signed in. */
    public static Intent chosen() {
        try {
            // (versionCode, id, idToken, email, displayName, photoUrl, serverAuthCode, expiration, obfuscatedId,
            // granted scopes, givenName, familyName), as javap shows the account's fields.
            Constructor<GoogleSignInAccount> account = GoogleSignInAccount.class.getDeclaredConstructor(int.class,
                    String.class, String.class, String.class, String.class, android.net.Uri.class, String.class,
                    long.class, String.class, List.class, String.class, String.class);
            account.setAccessible(true);
            List<Scope> granted = new ArrayList<>();
            granted.add(new Scope("profile"));
            granted.add(new Scope("email"));
            GoogleSignInAccount google = account.newInstance(3, ID, null, EMAIL, GIVEN_NAME + " " + FAMILY_NAME, null,
                    null, System.currentTimeMillis() / 1000 + 3600, ID, granted, GIVEN_NAME, FAMILY_NAME);
            // (email, account, userId)
            Constructor<SignInAccount> signIn = SignInAccount.class.getDeclaredConstructor(String.class,
                    GoogleSignInAccount.class, String.class);
            signIn.setAccessible(true);
            return new Intent().putExtra("signInAccount", signIn.newInstance(EMAIL, google, ID));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in for the builder of the app's GoogleApiClient: it builds a client to the stand-in's Play services. */
    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {

        @RealObject
        private GoogleApiClient.Builder real;
        private Context context;
        private FragmentActivity autoManaged;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
        private GoogleSignInOptions options;

        @Implementation
        protected void __constructor__(Context context) {
            this.context = context;
        }

        @Implementation
        protected GoogleApiClient.Builder enableAutoManage(FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener failed) {
            autoManaged = activity;
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            return real;
        }

        @Implementation
        protected <O extends Api.ApiOptions.HasOptions> GoogleApiClient.Builder addApi(Api<O> api, O options) {
            if (options instanceof GoogleSignInOptions) this.options = (GoogleSignInOptions) options;
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            return new Client(context, autoManaged, callbacks, options);
        }
    }

    /**
     * Stand-in for Play services' sign-in API (Auth.GoogleSignInApi's implementation): the sign-in screen's intent is
     * the library's own, for the options the stand-in client was built with.
     */
    @Implements(className = "com.google.android.gms.auth.api.signin.internal.zbd")
    public static class SignInApi {

        /** The sign-in options of the client (Play services' own client keeps them in its sign-in connection). */
        @Implementation
        protected static GoogleSignInOptions zba(GoogleApiClient client) {
            return ((Client) client).options;
        }
    }

    /**
     * A client connected to Play services: auto-managed, it connects when its activity starts and disconnects when it
     * stops, as Play services' does; the connection callbacks hear of it on the main thread. Each call made through it
     * (revoking the app's access) is carried out by Play services and succeeds.
     */
    public static class Client extends GoogleApiClient {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        final GoogleSignInOptions options;
        private boolean connected;

        Client(Context context, FragmentActivity autoManaged, List<ConnectionCallbacks> callbacks, GoogleSignInOptions options) {
            this.context = context;
            this.callbacks = new ArrayList<>(callbacks);
            this.options = options;
            if (autoManaged != null) {
                autoManaged.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_START) connect();
                    if (event == Lifecycle.Event.ON_STOP) disconnect();
                });
            }
        }

        @Override
        public void connect() {
            if (connected) return;
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks c : callbacks) {
                    if (connected) c.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(@NonNull T call) {
            // Play services carry out the call (revoking the app's access) and answer: done.
            ((BasePendingResult<Result>) (BasePendingResult<?>) call).setResult(Status.RESULT_SUCCESS);
            return call;
        }

        @Override
        public void registerConnectionCallbacks(@NonNull ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(@NonNull ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        // Not called by the app.

        @Override
        public boolean hasConnectedApi(@NonNull Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public ConnectionResult getConnectionResult(@NonNull Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public ConnectionResult blockingConnect() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public ConnectionResult blockingConnect(long time, @NonNull TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reconnect() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(@NonNull FragmentActivity activity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(@NonNull OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dump(@NonNull String prefix, FileDescriptor fd, @NonNull PrintWriter writer, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
