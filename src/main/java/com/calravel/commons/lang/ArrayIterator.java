/*
 * Walks an array from index zero upward, handing out one element per next.
 */
package com.calravel.commons.lang;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over an array, in index order.
 */
public class ArrayIterator<T> implements Iterator<T> {
    private final T[] mArray;
    /**
     * This is the index of the next element to return; it starts at zero and stops at the array
     * length.
     */
    private int mIndex;

    public ArrayIterator(T[] array) {
        mArray = array;
    }

    @Override
    public boolean hasNext() {
        return mIndex < mArray.length;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mArray[mIndex++];
    }

    @Override
    public void remove() {
        // An array cannot be shortened, so removal is refused.
        throw new UnsupportedOperationException("remove");
    }
}
