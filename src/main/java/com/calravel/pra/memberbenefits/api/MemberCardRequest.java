/*
 * Serialized by Simple XML as a benefits root with one child element per field, named after the
 * field. Fields default to empty strings rather than null, so an unset field is written as an
 * empty element.
 */
package com.calravel.pra.memberbenefits.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "benefits")
public class MemberCardRequest {
    @Element
    public String securecode = "";
    @Element
    public String access_key = "";
    @Element
    public String longitude = "";
    @Element
    public String latitude = "";
    @Element
    public String radius = "";
    @Element
    public String action = "";
    @Element
    public String offset = "";
    @Element
    public String maxrecords = "";
    @Element
    public String category = "";
    @Element
    public String keyword = "";
}
