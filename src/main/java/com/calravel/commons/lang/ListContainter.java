/*
 * Holds items in a CopyOnWriteArrayList: each write copies the backing array and forAll iterates
 * over a snapshot, so a consumer may add or remove items during the loop without
 * ConcurrentModificationException but does not see those changes in that pass.
 */
package com.calravel.commons.lang;

import com.calravel.commons.func.Consumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListContainter<T> {

    protected final List<T> list = new CopyOnWriteArrayList<T>();

    /**
     * Returns the live list, so changes made through it affect this container.
     */
    public List<T> getList() {
        return list;
    }

    public void add(T t) {
        list.add(t);
    }

    public void addAll(Collection<T> col) {
        list.addAll(col);
    }

    public void addAll(T... col) {
        addAll(Arrays.asList(col));
    }

    /**
     * Removes only the first element equal to t.
     */
    public void remove(T t) {
        list.remove(t);
    }

    public void clear() {
        list.clear();
    }

    public void forAll(Consumer<T> consumer) {
        for (T t : list) {
            consumer.accept(t);
        }
    }


}
