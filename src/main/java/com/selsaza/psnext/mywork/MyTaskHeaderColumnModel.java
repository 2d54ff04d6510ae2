package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.util.Util;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Column model to handle columns for header grid.
 */
public class MyTaskHeaderColumnModel extends GridColumnModelAdapter {
    public MyTaskHeaderGrid headerGrid   = null;
    public MyTaskGrid grid         = null;
    /* MyTask grid preferences */
    public MyWorkTaskPreference.PreferenceContainer   preferences;

    /**
     * Constructor for the header grid column model.
     *
     * @param headerGrid  the header grid
     * @param grid        the task grid below the header
     */
    public MyTaskHeaderColumnModel(MyTaskHeaderGrid headerGrid, MyTaskGrid grid) {
        this.headerGrid = headerGrid;
        preferences = headerGrid.preferences;
        this.grid = grid;
        // Sizes the header against the task grid at construction; with origin -1 this does
        // nothing.
        moveColumn(-1, 0);
    }

    private MyTaskFieldGridPreferences getFieldPreferences() {
        MyTaskFieldGridPreferences myTaskFieldGridPreferences = preferences.getPreference().getGridPreferences(Util.getCurrentSandbox());
        return myTaskFieldGridPreferences;
    }

    /**
     * Determines if the column is visible.
     *
     * @param i column index
     * @return boolean
     */
    @Override
    public boolean isColumnVisible(int i) {
        return true;
    }

    /**
     * Moves the column origin position on the grid.
     *
     * @param newOrigin int
     * @param newEnd int
     */
    @Override
    public void moveColumn(int newOrigin, int newEnd) {
        //determine the origin in pixel position from the table zeroth column
        if (newOrigin > -1) {
            Rectangle rOrigin = headerGrid.getCellGeometry().getCellRect( -1, newOrigin, false);
            int oLeft = (int) rOrigin.getX();
            // Spans the task grid columns from the header cell's left edge to 5 px short of its
            // right edge, and resizes them by newEnd minus that width.
            int colWidth = (int) rOrigin.getWidth() - 5;
            int oOffset = oLeft + colWidth;
            int dOffset = newEnd - colWidth;
            int oCol = grid.getColumnAt(new Point(oLeft, 0));
            int dCol = grid.getColumnAt(new Point(oOffset, 0));

            //resize the task grid columns covered by the header column
            grid.getCellGeometry().resizeColumns(oCol, dCol, -1, -1, dOffset);
            grid.repaint();
        }
    }

    private boolean isColumnShown(int col, MyTaskFieldGridPreferences prefs) {
        boolean visible = prefs.isGroupable(col);
        if (!visible) return visible;

        Field f = prefs.getField(col);
        if (f != null &&
            (f.getProviderId() == 16 || f.getProviderId() == 18) &&
            (f.getFieldId() == 0 || f.getFieldId() == 4 ||
             f.getFieldId() == 8)) {
            visible = false;
        }
        return visible;
    }

    /**
     * Returns the column width in pixels.
     *
     * @param col int
     * @return int width of header column
     */
    @Override
    public int getColumnWidth(int col) {
        if (col < 0) {
            return 0;
        }
        final int totalW = headerGrid.getWidth();

        // The result is discarded; this call only has effect if the geometry lookup has side
        // effects.
        grid.getCellGeometry().getCellRect(grid.getTopRow(), 0, false);

        int oc = -1;
        int tc = -1;
        MyTaskFieldGridPreferences prefs = getFieldPreferences();
        int columnCount = prefs.getColumnCount();
        //oc: first shown column, tc: first column after it that is not shown
        for (int i = 0; i < columnCount; i++) {
            if (oc != -1) {
                if (tc != -1) {
                    break;
                }
                if (!isColumnShown(i, prefs)) {
                    tc = i;
                }
            } else {
                if (isColumnShown(i, prefs)) {
                    oc = i;
                }
            }
        }

        int offset = 0;
        if (oc < grid.getFirstColumn()) {
            offset = grid.getFirstColumn() - oc;
            oc = grid.getFirstColumn();
        }
        if (tc < grid.getFirstColumn()) {
            offset = grid.getFirstColumn() - oc;
            tc = grid.getFirstColumn();
        }

        // lastCol is never read; this block has no effect.
        if (oc + 1 - offset < oc - 1) {
            int lastCol = oc - 1;
        }

        Rectangle rOrigin = grid.getCellGeometry().getCellRect(grid.getTopRow(), oc, false);
        Rectangle rTab = grid.getCellGeometry().getCellRect(grid.getTopRow(), tc, false);
        Rectangle rEnd = grid.getCellGeometry().getCellRect(grid.getTopRow(), getFieldPreferences().getColumnCount() - 1, false);
        double oLeft = 0;
        double tLeft = 0;
        double oW = 0;
        double tW = 0;
        double eRight = totalW;
        if (rEnd != null) {
            eRight = rEnd.getX() + rEnd.getWidth();
            // Edges beyond the header width are clamped to totalW + 2.
            if (eRight > totalW) {
                eRight = totalW + 2;
            }
        }
        if (rTab != null) {
            tLeft = (int)rTab.getX();
            if (tLeft > totalW) {
                eRight = totalW + 2;
            }
            tW = eRight - tLeft;
        }
        else { // size to last column
            int lcol = grid.getColumnCount() - 1;
            Rectangle rLast = grid.getCellGeometry().getCellRect(grid.getTopRow(), lcol, false);
            if (rLast != null) {
                tLeft = (int)rLast.getX() + (int)rLast.getWidth();
                tW = eRight - tLeft;
            }
        }
        // Column 2 is the span from the first hidden column to the end. Column 1 is the shown
        // span. Any other column returns the shown span's left offset, or 0 when that is not
        // positive.
        if (col == 2) { //width from the first hidden column to the end
            return (int)tW;
        }
        if (rOrigin != null) {
            oLeft = (int)rOrigin.getX();
            oW = tLeft - oLeft;
        } else {
            // With no origin cell, the span starts 1 px past the last grid column and has width
            // only if that lies before the tab cell.
            int lcol = grid.getColumnCount() - 1;
            Rectangle rLast = grid.getCellGeometry().getCellRect(grid.getTopRow(), lcol, false);
            if (rLast != null) {
                oLeft = (int)rLast.getX() + (int)rLast.getWidth() + 1;
                if (oLeft < tLeft && rTab != null) {
                    oW = tLeft - oLeft;
                }
            }
        }

        if (col == 1) { //width of the shown column span
            return (int)oW;
        }

        int dOffset = 0;
        if (oLeft > 0) {
            dOffset = (int)oLeft;
        }

        return dOffset;
    }
}
