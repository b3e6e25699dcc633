package com.calravel.component;

import android.graphics.Canvas;
import android.util.SparseArray;

import com.calravel.rbm.data.ProgramSchedule;

import java.util.Date;

/**
 * The one row of program cells of a Table. There is a cell per 15-minute slot, keyed by its pixel
 * position on the timeline; the adapter gives a cell the width of the program that starts in its
 * slot, so a slot inside a running program stays empty. The first visible slot is drawn by a
 * FirstTableCell, which looks back for the program running at that time so its name shows even
 * when the program started off screen.
 */
public class TableRow {
    private final Table table;
    private final SparseArray<TableCell> cells = new SparseArray<>();
    private FirstTableCell firstCell;

    public TableRow(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public int getCurrentCellPosition() {
        return table.getCurrentCellPosition();
    }

    public void draw(Canvas canvas, int scrollX, int y) {
        final TableAdapter adapter = table.getAdapter();
        if (adapter == null) return;

        final int firstX = scrollX - scrollX % Table.CELL_WIDTH;
        final int count = Math.max(table.visibleCellsCount, 1);

        if (firstCell == null || firstCell.visibleX != firstX) {
            firstCell = new FirstTableCell(this, firstX);
        }
        adapter.initialize(firstCell);
        firstCell.draw(canvas, firstCell.getPosition(), y, true);

        for (int i = 1; i < count; i++) {
            final int x = firstX + i * Table.CELL_WIDTH;
            TableCell cell = cells.get(x);
            if (cell == null) {
                cell = new TableCell(this, x);
                cells.put(x, cell);
            }
            adapter.initialize(cell);
            if (cell.getWidth() > 1) {
                cell.draw(canvas, x, y, false);
            }
        }
    }

    /**
     * Cell of the first visible slot. Its position becomes the start of the program running at
     * that time, found by looking back at most one day of slots; while that day is loading it
     * keeps the placeholder text and asks again on the next draw.
     */
    static class FirstTableCell extends TableCell {
        final int visibleX;

        FirstTableCell(TableRow row, int visibleX) {
            super(row, visibleX);
            this.visibleX = visibleX;
        }

        void initializeData() {
            if (initialized) return;
            for (int i = 0; i <= Table.MAX_RANGE_FOR_FIRST_CELL; i++) {
                final int x = visibleX - i * Table.CELL_WIDTH;
                final ProgramSchedule data = mAdapter.getData(new Date(table.getTimeMs(x)));
                final int duration = data.getDuration();
                if (duration == 1) {
                    return;
                }
                if (duration > 1) {
                    position = x;
                    setWidth(duration * Table.CELL_WIDTH / Table.CELL_DURATION);
                    setText(data.getName());
                    initialized = true;
                    return;
                }
            }
            initialized = true;
        }
    }
}
