package com.calravel.rbm.impl;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an XML reply that holds one list of entries.
 */
public abstract class ListResponse<T> {

    public abstract List<T> list();

    /**
     * The entries of a reply; an empty list for a failed request (null) or an empty reply.
     */
    public static <T> List<T> extract(@Nullable ListResponse<T> response) {
        final List<T> list = response == null ? null : response.list();
        return list == null ? new ArrayList<T>() : list;
    }
}
