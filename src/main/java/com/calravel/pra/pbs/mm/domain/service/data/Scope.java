/*
 * One audience entry of a show; SCOPE_KIDS holds the "kids" value of scope.
 */
package com.calravel.pra.pbs.mm.domain.service.data;

public class Scope {
    public static final String SCOPE_KIDS = "kids";

    public String scope;
}
