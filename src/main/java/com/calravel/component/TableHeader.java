/*
 * Draws the Table's time header directly on the canvas it is given, using the Table's sizes and
 * its mapping from x position to time. From the first visible cell's x, each slot's start is
 * turned into milliseconds with getTimeMs and formatted with US-locale patterns. Each slot gets a
 * vertical line and a label, and one horizontal line across all slots closes the band at the
 * bottom.
 */
package com.calravel.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time strip above the Table's program row: the start time of every visible 15-minute slot, with
 * the date added at midnight, and a line between slots.
 */
public class TableHeader {
    private final Table table;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * SimpleDateFormat is not thread-safe; these two formatters are used only from draw.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    private final DateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.US);

    public TableHeader(Table table) {
        this.table = table;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Table.HEADER_TEXT_SIZE);
        linePaint.setColor(Table.CELL_BORDER_COLOR);
        linePaint.setStrokeWidth(1f);
    }

    public void draw(Canvas canvas) {
        final int top = table.getTableContent().getTopPadding();
        final int firstX = table.getFirstVisibleCellX();
        // At least one slot is drawn even when visibleCellsCount is 0, so the header is never
        // blank.
        final int count = Math.max(table.visibleCellsCount, 1);
        // The baseline sits half the text size below the middle of the header band, then 2 px
        // higher, which roughly centres the text vertically.
        final float baseline = top + (Table.HEADER_HEIGHT + Table.HEADER_TEXT_SIZE) / 2f - 2;

        for (int i = 0; i < count; i++) {
            final int x = firstX + i * Table.CELL_WIDTH;
            final Date time = new Date(table.getTimeMs(x));
            String label = timeFormat.format(time);
            // With the US locale, "h:mm a" formats midnight as "12:00 AM", so only the midnight
            // slot shows the day instead of the time.
            if (label.startsWith("12:00 AM")) {
                label = dayFormat.format(time);
            }
            canvas.drawLine(x, top, x, top + Table.HEADER_HEIGHT, linePaint);
            // The label starts 4 px to the right of its slot line.
            canvas.drawText(label, x + 4, baseline, textPaint);
        }
        // The bottom line spans all count cells from the first visible x.
        canvas.drawLine(firstX, top + Table.HEADER_HEIGHT, firstX + count * Table.CELL_WIDTH,
                top + Table.HEADER_HEIGHT, linePaint);
    }
}
