package com.selsaza.psnext.spreadsheet;

import java.util.Vector;

/**
 * A default column model to use with Grid. Implements the
 * GridColumnModel.
 */
public class DefaultGridColumnModel extends GridColumnModelAdapter {
    /**
     * Sparse store that grows on demand; unset slots hold null.
     */
    private Vector widths = new Vector(0, 5);
    private int defaultWidth = 14;

    /**
     * Answers true for any non-negative index.
     * @param index The column index.
     * @return true if the index is not negative
     */
    @Override
    public boolean isColumnVisible(int index) {
        // Every non-negative index counts as visible, with no upper bound.
        return index >= 0;
    }

    /** In this model moving a column to a width sets that column's width. */
    @Override
    public void moveColumn(int index, int width) {
        setColumnWidth(index, width);
    }

    @Override
    public void setColumnWidth(int index, int width) {
        if (index == -1) {
            defaultWidth = width;
        } else if (index >= 0) {
            if (index >= widths.size()) {
                // Grows with null gaps, e.g. setting index 7 on an empty vector yields 8 slots.
                widths.setSize(index + 1);
            }

            widths.setElementAt(new Integer(width), index);
        }
    }

    @Override
    public int getColumnWidth(int index) {
        if (index == -1) {
            return defaultWidth;
        } else if (index >= 0) {
            if (index < widths.size()) {
                Object width = widths.elementAt(index);
                if (width != null) {
                    return ((Integer) width).intValue();
                }
            }

            // Columns with no stored width default to 60, not defaultWidth.
            return 60;
        } else {
            return 0;
        }
    }
}
