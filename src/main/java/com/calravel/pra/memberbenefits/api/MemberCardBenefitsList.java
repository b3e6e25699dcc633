/*
 * Maps a results root to the MemberCardBenefit entries read from inline benefit elements; the list
 * is optional, so it can be null when none appear.
 */
package com.calravel.pra.memberbenefits.api;

import com.calravel.commons.serialization.simplexml.XmlList;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "results")
public class MemberCardBenefitsList implements XmlList<MemberCardBenefit> {
    @ElementList(name ="benefit", inline = true, required = false)
    public List<MemberCardBenefit> benefits;

    @Override
    public List<MemberCardBenefit> list() {
        return benefits;
    }
}
