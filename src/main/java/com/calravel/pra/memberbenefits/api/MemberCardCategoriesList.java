/*
 * Maps a results root to MemberCardCategory entries read from inline elements named benefit, as in
 * the benefits list; the list can be null when none appear.
 */
package com.calravel.pra.memberbenefits.api;

import com.calravel.commons.serialization.simplexml.XmlList;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "results")
public class MemberCardCategoriesList implements XmlList<MemberCardCategory> {

    @ElementList(name ="benefit", inline = true, required = false)
    public List<MemberCardCategory> benefits;

    @Override
    public List<MemberCardCategory> list() {
        return benefits;
    }
}
