package com.calravel.rbm;

/**
 * Login and password of a backend user account.
 */
public class Credentials {
    public final String username;
    public final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
