package com.calravel.rbm.impl;

import com.calravel.rbm.data.Bookmark;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "bookmarks" xml root of the user's bookmarks (/bookmarks.xml): one "bookmark" per entry.
 */
@Root(name = "bookmarks", strict = false)
public class BookmarkList extends ListResponse<Bookmark> {
    @ElementList(entry = "bookmark", inline = true, required = false)
    private List<Bookmark> items;

    @Override
    public List<Bookmark> list() {
        return items;
    }
}
