package com.calravel.rbm.data;

/**
 * Reply of the station member login: whether the member was let in.
 */
public class LogingData {
    private boolean authenticated;

    public boolean getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
