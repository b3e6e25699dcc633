/*
 * Links a Table to a ProgramDataProvider for one station, looking up the program at a cell's start
 * time and sizing and labelling the cell to fit it.
 */
package com.calravel.component;

import com.calravel.rbm.data.ProgramSchedule;
import com.calravel.rbm.data.Station;
import com.calravel.service.ProgramDataProvider;

import java.util.Date;

public class TableAdapter {

    private final ProgramDataProvider dataProvider;
    private final Table table;
    private Station station;

    public TableAdapter(Table table, Station station, ProgramDataProvider dataProvider) {
        this.table = table;
        this.station = station;
        this.dataProvider = dataProvider;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public ProgramSchedule getData(Date startTime) {
        return dataProvider.getProgramSchedule(station, startTime);
    }

    public void initialize(TableCell cell) {
        // First cells load their own data; other cells are filled once, on the first lookup that
        // succeeds.
        if (cell instanceof TableRow.FirstTableCell) {
            ((TableRow.FirstTableCell)cell).initializeData();
        } else {
            if (!cell.initialized) {
                // The table turns the cell's x position into a time, and the provider returns the
                // program scheduled then.
                ProgramSchedule data = getData(table.getTimeMs(cell.position));
                int duration = data.getDuration();
                // Duration is taken in minutes, so a 45-minute program spans 3 cell widths. A
                // duration of 1 leaves the cell uninitialized, and the next call looks it up
                // again.
                if (duration != 1) {
                    cell.setWidth(duration * Table.CELL_WIDTH / Table.CELL_DURATION);
                    cell.setText(data.getName());
                    cell.initialized = true;
                }
            }
        }
    }

    private ProgramSchedule getData(long startTime) {
        return getData(new Date(startTime));
    }
}
