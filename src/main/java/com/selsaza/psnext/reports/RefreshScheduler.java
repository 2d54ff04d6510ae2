package com.selsaza.psnext.reports;

import com.selsaza.psnext.spreadsheet.Grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Refreshes grids a little later on the event thread: a grid asked for again before its refresh
 * ran is refreshed once, when the last delay ends.
 */
public class RefreshScheduler {

    private final Map<Grid, Timer> pending = new HashMap<Grid, Timer>();

    /** Refreshes every cell of the grid after the delay (milliseconds). */
    public void schedule(final Grid grid, int delay) {
        Timer timer = pending.get(grid);
        if (timer != null) {
            timer.setInitialDelay(delay);
            timer.restart();
            return;
        }
        timer = new Timer(delay, e -> {
            pending.remove(grid);
            grid.refreshCells(-1, -1, -1, -1);
        });
        timer.setRepeats(false);
        pending.put(grid, timer);
        timer.start();
    }
}
