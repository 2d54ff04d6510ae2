/*
 * A row model in which every row is shown, is always 25 pixels tall and has its cells disabled;
 * height changes and row-change notifications are ignored.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridRowModelAdapter;

public class MyTaskHeaderRowModel extends GridRowModelAdapter {
    @Override
    public boolean isRowHidden(int row) {
        return false;
    }

    /**
     * Calls are ignored, so getRowHeight keeps returning 25.
     */
    @Override
    public void setRowHeight(int row, int height) {
    }

    @Override
    public int getRowHeight(int row) {
        return 25;
    }

    @Override
    public boolean isCellEnabled(int row, int col) {
        return false;
    }

    @Override
    public void onRowChanged(int row, Grid grid) {
    }
}
