/*
 * One drawable cell of a TableRow at a fixed x position. It starts with width 1 and the text "..."
 * until TableAdapter sets its real width and program name. Once sized, it draws a background and a
 * border. It picks active or inactive colors by whether the row's current cell is at its position,
 * and it trims text wider than itself.
 */
package com.calravel.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

import com.calravel.commons.android.util.Ui;

/**
 * Base class for Table cell
 *
 */
public class TableCell {

    protected TableRow row;
    protected Table table;
    /**
     * Set by TableAdapter after a successful lookup; volatile so a write on one thread is seen on
     * another.
     */
    protected volatile boolean initialized;
    protected TableAdapter mAdapter;
    protected int position;
    private int mWidth = 1;
    private String mText = "...";

    public TableCell(TableRow row, int position) {
        this.row = row;
        this.position = position;
        table = row.getTable();
        mAdapter = row.getTable().getAdapter();
    }

    public int getWidth() {
        return mWidth;
    }

    public synchronized void setWidth(int width) {
        mWidth = width;
    }

    public void setText(String text) {
        mText = text;
    }

    void draw(Canvas canvas, int cellX, int cellY, boolean drawText) {
        int x = cellX;
        int y = cellY;
        int width = mWidth;
        final int height = Table.CELL_HEIGHT;
        // A width of 1 marks a cell not yet filled, which gets no background or border.
        if (width > 1) {
            final ColorDrawable bg = getBackground();
            Ui.setBounds(bg, x, y, width, height).draw(canvas);
            canvas.drawRect(x, y, x + width, y + height, table.getSelectedCellBorderPaint());
        }
        //text of a 1-width cell is drawn only when drawText is set
        if (width > 1 || drawText) {
            // Text is placed 10 px from the left edge and getTextPaddingTop below the top.
            canvas.drawText(getVisibleData(), x + 10, y + table.getTextPaddingTop(), getTextPaint());
        }
    }

    private ColorDrawable getBackground() {
        return isActive() ? table.mActiveBackground : table.mInactiveBackground;
    }

    private String getVisibleData() {
        int width = mWidth;
        String value = mText;
        float textLength = getTextPaint().measureText(value);
        // Keeps roughly the share of characters that fits, drops one more, and appends "..".
        // Example: 20 characters measuring 200 px in a 100 px cell keep 20 * 100 / 200 - 1 = 9
        // characters.
        if (textLength > width && width > 1) {
            value = value.substring(0, Math.max(0, (int) (value.length() * 1f * width / textLength) - 1)) + "..";
        }
        return value;
    }

    private Paint getTextPaint() {
        return isActive() ? table.getSelectedTextPaint() : table.getTextPaint();
    }

    public boolean isActive() {
        // Active means the row reports this cell's position as its current one, and that choice
        // sets both the background and the text paint.
        return row.getCurrentCellPosition() == position;
    }

    public int getPosition() {
        return position;
    }
}
