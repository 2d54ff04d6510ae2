package com.selsaza.psnext.spreadsheet;

/**
 * A read-only text editor for the null field; values set on it are ignored.
 */
public class NullFDPGridCellTextEditor extends GridCellTextEditor{
    public NullFDPGridCellTextEditor() {
        super();
        // Made read-only at construction, so no input is accepted.
        getTextComponent().setEditable(false);
    }

    public NullFDPGridCellTextEditor(String newValueColumnName) {
        this();
        // Shows the given name as fixed text; setValue3 never replaces it.
        getTextComponent().setText(newValueColumnName);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridCellTextEditor#setValue3(java.lang.Object)
     ***/
    public void setValue3(Object value) {
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridCellEditor#isButtonVisible(boolean)
     ***/
    public boolean isButtonVisible(boolean isCellEditable) {
        // The button is shown exactly when the cell is editable, even though the text itself stays
        // read-only.
        return isCellEditable;
    }
}
