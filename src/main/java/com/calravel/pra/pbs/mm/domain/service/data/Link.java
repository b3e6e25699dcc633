/*
 * Holds one link from a show's data. The accessors turn a missing or unrecognised profile, which
 * Gson leaves null, into unknown, and a missing value into an empty string, so callers need no
 * null checks.
 */
package com.calravel.pra.pbs.mm.domain.service.data;

import com.google.common.base.Strings;

public class Link {

    private Profile profile;
    private String  value;

    public Profile profile() {
        return profile == null ? Profile.unknown : profile;
    }

    public String url() {
        return Strings.nullToEmpty(value);
    }

    public enum Profile {
        producer,
        twitter,
        tumblr,
        facebook,
        instagram,
        pinterest,
        unknown
    }
}
