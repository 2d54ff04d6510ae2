package com.selsaza.psnext.spreadsheet;

import java.util.List;

public abstract class DefaultRowObjectListGrid extends RowObjectListGrid {
    /**
     * Must not be null; size() is called without a check.
     */
    public List columnObjects;

    /**
     * Creates a grid.
     *
     * @param rowObjects A list of row objects that represent all
     * data rows in the spreadsheet
     * @param columnObjects A list of column objects that describe
     * all columns in the model (may not be null, but may be empty)
     */
    public DefaultRowObjectListGrid(List rowObjects, List columnObjects) {
        super(rowObjects);
        this.columnObjects = columnObjects;
    }

    /**
     * Creates a grid with autosizing for data rows enabled or
     * disabled, as well as header row autosizing enabled or disabled.
     *
     * @param dataRowAutosize True to enable autosizing of data rows;
     * false to disable autosizing.
     * @param headerRowAutosize True to enable autosizing of the header row;
     * false to disable autosizing.
     */
    public DefaultRowObjectListGrid(List rowObject, List columnObjects, boolean dataRowAutosize, boolean headerRowAutosize) {
        super(rowObject, dataRowAutosize, headerRowAutosize);
        this.columnObjects = columnObjects;
    }

    @Override
    public abstract Object createRowObject();

    @Override
    public ColumnObject getColumnObject(int col) {
        // Indices past the end give null, but negative ones throw.
        return (col < columnObjects.size() ? (ColumnObject)columnObjects.get(col) : null);
    }

    @Override
    public int getNumColumns() {
        return columnObjects.size();
    }

    public void setColumnObjects(List columnObjects) {
        this.columnObjects = columnObjects;
    }
}
