package com.calravel.pra.memberbenefits.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One business category of the member card service: the code sent back as "category" in benefit
 * requests, and its display name.
 */
@Root(name = "benefit", strict = false)
public class MemberCardCategory {
    @Element(required = false)
    public String code;
    @Element(required = false)
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
