package com.calravel.rbm;

/**
 * Gives the stored account credentials at the moment of a request.
 */
public interface CredentialsProvider {
    String getLogin();

    String getPassword();

    boolean isValidCredentials();
}
