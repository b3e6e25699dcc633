/*
 * Mutable holder for one item on the show screen; its text form is the title, or an empty string
 * when the title is null.
 */
package com.calravel.pra.pbs.mm.ui.show.data;

import com.google.common.base.Strings;

public class ViewInfo {

    public String id;
    public String parentId;
    public String image;
    public String title;
    public String subtitle;
    public String description;
    public String webPage;
    public String video;
    public long[] chapters;

    public boolean passport;


    @Override
    public String toString() {
        return Strings.nullToEmpty(title);
    }
}
