package com.calravel.commons.android.view;

/**
 * Something that shows data of type T.
 */
public interface UpdatableWith<T> {
    void updateWith(T data);
}
