/*
 * Hands the public grid field to the table as both renderer and editor component, ignoring the
 * cell info and value and applying no styling.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Component;
import java.util.EventObject;

/**
 * Grid editor to display a grid panel.
 */
public class GridGridEditor extends AbstractGridCellEditor implements GridCellRenderer {

    /**
     * Must be assigned before use; until then both prepare methods return null.
     */
    public Grid grid;

    @Override
    public void setValue3(Object object) {
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        return grid;
    }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
        return grid;
    }

    @Override
    public Object getValue3() {
        return null;
    }

    @Override
    public void focusEditor(EventObject evt, Component component, GridCellEditorInfo info) {
    }
}
