/*
 * Holds one grid cell's editing context (row, column, provider, field, slot, value) for a field
 * cell editor, filled in by setCell. After setUseGridModel(true), provider, field and slot are
 * looked up from the grid's data model at the stored row and column instead, giving null when that
 * model is not a FieldGridDataModel; getValue always returns the stored value. Stopping,
 * refreshing and the editing state are passed to the grid.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.Slot;

public class GridFieldCellEditorContainer implements FieldCellEditorContainer
{
    private Sandbox sandbox;
    private Grid grid;

    private int row;
    private int col;
    private FieldDataProvider dp;
    private Field field;
    private Slot slot;
    private Object value;
    /**
     * False after construction, so the values given to setCell are used until
     * setUseGridModel(true) is called.
     */
    private boolean useGridModel;

    public GridFieldCellEditorContainer(Sandbox sandbox, Grid grid) {
        this.sandbox = sandbox;
        this.grid = grid;
        useGridModel = false;
    }

    @Override
    public Grid getGrid() {
        return grid;
    }

    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * Row and col stay 0 until this is called, so refresh and the model lookups use cell 0,0
     * before that.
     */
    public void setCell(int row, int col, FieldDataProvider dp, Field field, Slot slot, Object value) {
        this.row = row;
        this.col = col;
        this.dp = dp;
        this.field = field;
        this.slot = slot;
        this.value = value;
    }

    /**
     * When the grid model is used, the values come from the grid's model at the stored cell.
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        if (this.useGridModel) {
            GridDataModel model = grid.getDataModel();
            if (model instanceof FieldGridDataModel) {
                return ((FieldGridDataModel) model).getFieldDataProvider(row, col, false);
            }
            return null;
        }
        return dp;
    }

    @Override
    public Field getField() {
        if (this.useGridModel) {
            GridDataModel model = grid.getDataModel();
            if (model instanceof FieldGridDataModel) {
                // The provider is looked up first because the model needs it to resolve the field
                // at this cell.
                FieldDataProvider dp = ((FieldGridDataModel) model).getFieldDataProvider(row, col, false);
                return ((FieldGridDataModel) model).getField(row, col, dp);
            }
            return null;
        }
        return field;
    }

    @Override
    public Slot getSlot() {
        if (this.useGridModel) {
            GridDataModel model = grid.getDataModel();
            if (model instanceof FieldGridDataModel) {
                return ((FieldGridDataModel) model).getSlot(row, col);
            }
            return null;
        }
        return slot;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean stopEditing() {
        // Returns the grid's result, so a refused stop is reported to the caller.
        return grid.stopEditing();
    }

    /** Redraws the edited cell from the grid's model. */
    @Override
    public void refresh() {
        grid.refreshCells(row, col, row, col);
    }

    @Override
    public boolean isEditing() {
        return grid.isEditing();
    }

    @Override
    public void setEditing(boolean editing) {
        // Always throws; the editing state can only be read, from the grid.
        throw new UnsupportedOperationException();
    }

    public void setUseGridModel(boolean useGridModel) {
        this.useGridModel = useGridModel;
    }
}
