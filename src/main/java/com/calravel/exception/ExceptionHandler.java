/*
 * Each failure is logged first, then shown only when there is a context that can still show a
 * dialog. handleAuthentication gives its own message only for an AuthenticationException; any
 * other error, or a context that cannot show a dialog, goes through handle instead.
 */
package com.calravel.exception;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.calravel.R;
import com.calravel.rbm.AuthenticationException;
import com.calravel.utils.DialogUtils;

import java.io.IOException;

/**
 * Tells the user about a failed request in an error dialog: no connection (an IOException or a
 * NetworkException, also as the cause), refused credentials, or the error's own message.
 */
public final class ExceptionHandler {
    private static final String TAG = ExceptionHandler.class.getSimpleName();

    private ExceptionHandler() {
    }

    public static void handle(Context context, Throwable error) {
        Log.w(TAG, "Request failed", error);
        // The warning is logged even when no dialog can be shown, so a null or finishing context
        // loses only the dialog.
        if (!canShow(context)) return;

        if (isNetworkError(error)) {
            DialogUtils.showNoNetworkDialog(context);
        } else {
            DialogUtils.showErrorDialog(context, error);
        }
    }

    public static void handleAuthentication(Context context, Exception error) {
        if (error instanceof AuthenticationException && canShow(context)) {
            Log.w(TAG, "Authentication failed", error);
            DialogUtils.showErrorDialog(context, R.string.authenticated_failed);
        } else {
            handle(context, error);
        }
    }

    private static boolean isNetworkError(Throwable error) {
        // Walks down the cause chain and stops at the end or at a throwable that is its own cause.
        // For example, a RuntimeException wrapping an IOException counts as a network error.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof IOException || t instanceof NetworkException) return true;
        }
        return false;
    }

    private static boolean canShow(Context context) {
        // A context that is not an activity passes whenever it is non-null.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }
}
