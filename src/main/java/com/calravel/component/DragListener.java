package com.calravel.component;

import android.view.View;
import android.widget.ListView;

/**
 * Told by DragAndDropListView when a row drag starts, moves and stops (the stopped row may be
 * null).
 */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
