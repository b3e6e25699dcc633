/*
 * Carries a user element as public mutable fields with no behaviour; absent elements leave the
 * strings null and the two station ids 0.
 */
package com.calravel.rbm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "user" xml node: a backend user account.
 */
@Root(name = "user", strict = false)
public class User {
    @Element(name = "first-name", required = false)
    public String firstName;
    @Element(name = "last-name", required = false)
    public String lastName;
    @Element(name = "login", required = false)
    public String login;
    @Element(name = "email", required = false)
    public String email;
    @Element(name = "password", required = false)
    public String password;
    @Element(name = "password-confirmation", required = false)
    public String passwordConfirmation;
    @Element(name = "default-station-id", required = false)
    public int defaultStationId;
    @Element(name = "membership-station-id", required = false)
    public int membershipStationId;
}
