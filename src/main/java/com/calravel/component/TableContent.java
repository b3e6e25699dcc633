package com.calravel.component;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * View that contains header and table rows with data
 * TableContent is placed inside an HorizontalScrollView, which allows to move it horizontally
 *
 */
public class TableContent extends View {

    private static final String TAG = "TableContent";

    private Table table;
    TableRow row;
    private TableAdapter adapter;

    public TableContent(Context context, Table table) {
        super(context);
        this.table = table;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an adapter, the content spans the whole five-day timeline so the parent can scroll
        // across it.
        if (table.getAdapter() != null) {
            setMeasuredDimension(Table.MAX_WIDTH, getContentHeight() + getTopPadding());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        table.getHeader().draw(canvas);
        if (row != null) {
            // The row receives the scroll offset so it can draw only the cells in view.
            row.draw(canvas, table.getScrollX(), Table.HEADER_HEIGHT + getTopPadding());
        }
    }

    public int getContentHeight() {
        // The extra pixel leaves room for the line between the header and the row.
        return Table.HEADER_HEIGHT + 1 + Table.CELL_HEIGHT;
    }

    /**
     * Returns top padding for this content. To have it displayed in the center of the non-scrollable view.
     * @return top padding for this content.
     */
    public int getTopPadding() {
        int tableHeight = table.getTableHeight();
        int contentHeight = getContentHeight();
        int padding = 0;
        if (tableHeight > contentHeight) {
            padding = (tableHeight - contentHeight)/2;
        }
        return padding;
    }

    TableAdapter getAdapter() {
        return adapter;
    }

    void setAdapter(TableAdapter adapter) {
        if (this.adapter != adapter) {
            // The row is only rebuilt when the adapter object changes; setting the same adapter
            // again keeps the existing cells.
            row = new TableRow(table);
        }
        this.adapter = adapter;
    }
}
