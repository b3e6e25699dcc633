package com.calravel.start;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.calravel.BuildConfig;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/**
 * Stand-in for Facebook, which the start's device lacks (neither its app nor its login page): the Facebook SDK's login
 * answers as the device's Facebook user who approves the app, and the SDK's Graph host is the stand-in backend's Graph
 * routes, which know that user. The device's user is the first of stubs/data/screens/facebook-users.txt.
 */
public class Facebook {

    private static final File USERS = new File("stubs/data/screens/facebook-users.txt");

    /** The SDK's login (LoginManager): the app's callback gets what Facebook's login page gives back. */
    @Implements(LoginManager.class)
    public static class Login {

        private static FacebookCallback<LoginResult> callback;

        /** The app's callback for the login's result, which the login's answer goes back to. */
        @Implementation
        protected void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
            Login.callback = callback;
        }

        /**
         * Facebook's login page, where the device's user approves the app with the asked permissions: Facebook gives
         * the app that user's access token, the SDK makes it the current one and the callback's onSuccess gets it.
         */
        @Implementation
        protected void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
            String[] user = deviceUser();
            System.out.println("-> facebook: " + user[2] + " approves the app (" + String.join(", ", permissions) + ")");
            AccessToken token = new AccessToken(user[0], FacebookSdk.getApplicationId(), user[1], permissions, null, null,
                    AccessTokenSource.WEB_VIEW, null, null, null);
            // The answer comes back after the login page, on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token, new HashSet<>(permissions), new HashSet<>()));
            });
        }

        /** The device's Facebook user: access token, id, email, first name, last name. */
        private static String[] deviceUser() {
            try {
                for (String line : Files.readAllLines(USERS.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.startsWith("#") && !line.trim().isEmpty()) return line.trim().split("\\s*\\|\\s*");
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("no Facebook user in " + USERS);
        }
    }

    /**
     * The device's HTTP connection for the SDK's Graph requests. Android's connection sends a request without a body
     * (a GET) in chunked streaming mode, which the SDK sets on each connection; the JDK's, which runs here, refuses to
     * read a reply before such a body is written. The connection gets the SDK's headers, and no streaming mode.
     */
    @Implements(GraphRequest.class)
    public static class Connection {

        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(GraphRequest.class, "getUserAgent"));
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }

    /** Graph's address: the stand-in backend (BuildConfig.BACKEND_URL), as the app's own Graph client reaches it. */
    @Implements(ServerProtocol.class)
    public static class Graph {

        @Implementation
        protected static String getGraphUrlBase() {
            return BuildConfig.BACKEND_URL + "/graph";
        }
    }
}
