package com.calravel.component;

/**
 * Told by DragAndDropListView where a dragged row was dropped.
 */
public interface DropListener {
    void onDrop(int from, int to);
}
