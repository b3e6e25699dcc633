package com.calravel.commons.serialization.simplexml;

import java.util.Collections;
import java.util.List;

/**
 * A Simple XML root object that holds one list.
 */
public interface XmlList<T> {

    List<T> list();

    default List<T> getData() {
        return list();
    }

    /**
     * The list of a response, empty for a null response or list.
     */
    static <T> List<T> from(XmlList<T> xmlList) {
        final List<T> list = xmlList == null ? null : xmlList.list();
        return list == null ? Collections.<T>emptyList() : list;
    }
}
