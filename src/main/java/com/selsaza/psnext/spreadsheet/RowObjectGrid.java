package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.HelpInfo;

import java.util.ResourceBundle;

/**
 * A spreadsheet that gets its values from an array of objects.
 */

public abstract class RowObjectGrid extends PopupMenuGrid implements GridDataModel {

    /**
     * create a new row object grid, with defaults for the numbering and stars.
     */

    public RowObjectGrid() {

        super(null, null, new DefaultGridColumnModel());
        // The grid is its own data model, so subclasses supply rows and columns through the
        // abstract methods; their widths go into a default column model.
        setDataModel((GridDataModel) this);
    }

    /**
     * create a new row object grid. calls super with numbering and stars options and sets
     * data model to self.
     */

    public RowObjectGrid(boolean showNumbers, boolean showStars) {

        super(null, null, new DefaultGridColumnModel(), showNumbers, showStars);
        setDataModel((GridDataModel) this);
    }

    /**
     * return the number of rows.
     */

    public abstract int getNumRows();

    /**
     * return the number of columns.
     */

    public abstract int getNumColumns();

    /**
     * a cell is editable if its column object allows editing of the row object.
     */

    public boolean isCellEditable(int rowIdx, int colIdx) {
        // getColumnObject must never return null for a valid column. By default, a row is editable
        // only once its row object exists.
        return getColumnObject(colIdx).isEditable(getRowObject(rowIdx));
    }

    public abstract ColumnObject getColumnObject(int colIdx);

    /**
     * override GridDataModel interface method.
     */

    public GridCellRenderer getCellRenderer(int rowIdx, int colIdx, Object value) {
        GridCellRenderer ret = getColumnObject(colIdx).createCellRenderer(this, rowIdx, colIdx, getRowObject(rowIdx));
        // A null from the column object falls back to the grid's default renderer; getCellEditor
        // follows the same rule.
        return (ret != null ? ret : super.getCellRenderer(rowIdx, colIdx, value));
    }

    /**
     * override GridDataModel interface method, specifically getCellEditor.
     */

    public GridCellEditor getCellEditor(int rowIdx, int colIdx, Object value) {
        GridCellEditor ret = getColumnObject(colIdx).createCellEditor(this, rowIdx, colIdx, getRowObject(rowIdx));
        return (ret != null ? ret : super.getCellEditor(rowIdx, colIdx, value));
    }

    public abstract Object getRowObject(int rowIdx);

    /**
     * return the column object's value for the row object.
     */

    public Object getCellValue(int rowIdx, int colIdx) {
        // the blank row after the last row object shows no values
        Object row = getRowObject(rowIdx);
        return row == null ? null : getColumnObject(colIdx).getValue(row);
    }

    /**
     * set a cell value through the column object, creating the row object if there is
     * none yet.
     */

    public boolean setCellValue(Object value, int rowIdx, int colIdx) {
        boolean newRowCreated = false;
        ColumnObject cv = getColumnObject(colIdx);
        Object row = getRowObject(rowIdx);
        if (row == null) {
            // Editing an empty row creates a row object, but it is stored only if the column
            // accepted the value. A rejected value leaves the row empty.
            row = createRowObject();
            newRowCreated = true;
        }

        boolean ret = cv.setValue(row, value);

        if (ret && newRowCreated)
         {
            setRowObject(rowIdx, row);
        }

        // A newly created row repaints from rowIdx to the end, since -1 is passed as the last row.
        // Otherwise only that one row is repainted.
        repaintCells(rowIdx, -1, newRowCreated ? -1 : rowIdx, -1);
        return ret;
    }

    /**
     * clearing cells is not supported.
     */

    public boolean clear(int rowIdx, int colIdx) {
        return false;
    }

    /**
     * get the row header for a particular row
     */

    public Object getRowHeaderValue(int row) {
        return "";
    }

    /**
     * create a new row object
     */

    public abstract Object createRowObject();

    /**
     * store a new row object
     */

    public abstract void setRowObject(int rowIdx, Object rowObject);

    /**
     * get the column header value for a particular column.
     */

    public Object getColumnHeaderValue(int col) {
        return getColumnObject(col).getHeaderText();
    }

    /**
     * get the column header help info.
     */

    public HelpInfo getColumnHeaderHelpInfo(int col) {
        ColumnObject co = getColumnObject(col);
        // Columns built from a resource bundle get help from GridColHeaderInfo; other columns get
        // help from their plain help text.
        if (co.getBundle() != null) {
            return new HelpInfo(new GridColHeaderInfo(co));
        }
        return new HelpInfo(co.getHelpText());
    }

    public static class ColumnObject {
        public String headerText, helpText;
        private ResourceBundle bundle = null;
        private String key;

        public ColumnObject(ResourceBundle bundle, String key, String helpText) {
            // The bundle must not be null, and it must contain the key, or construction throws.
            headerText = bundle.getString(key);
            this.bundle = bundle;
            this.key = key;
            this.helpText = helpText;
        }

        public void setHelpText(String helpText) {
            this.helpText = helpText;
        }

        public String getKey() {
            return key;
        }

        public ResourceBundle getBundle() {
            return bundle;
        }

        public String getHelpText() {
            return helpText;
        }

        public boolean isEditable(Object rowObject) {
            return (rowObject != null);
        }

        public boolean setValue(Object rowObject, Object value) {
            return false;
        }

        public Object getValue(Object rowObject) {
            return null;
        }

        public String getHeaderText() {
            return headerText;
        }

        public GridCellRenderer createCellRenderer(RowObjectGrid g, int rowIdx, int colIdx, Object rowObject) {
            return null;
        }

        public GridCellEditor createCellEditor(RowObjectGrid g, int rowIdx, int colIdx, Object rowObject) {
            return null;
        }

    }

}
