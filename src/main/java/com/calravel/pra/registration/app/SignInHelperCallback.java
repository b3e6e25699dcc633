package com.calravel.pra.registration.app;

import androidx.annotation.Nullable;

/**
 * Receives the account a sign-in helper found; a null email means no account was found.
 */
public interface SignInHelperCallback {
    void onUserFound(@Nullable String email, @Nullable String firstName, @Nullable String lastName);
}
