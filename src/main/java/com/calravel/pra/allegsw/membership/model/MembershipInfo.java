package com.calravel.pra.allegsw.membership.model;

/**
 * Membership record of one station member, as the membership service returns it.
 */
public class MembershipInfo {
    public String username;
    /**
     * "active" while the membership is in force.
     */
    public String status;
}
