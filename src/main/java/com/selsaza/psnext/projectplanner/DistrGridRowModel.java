/*
 * Hides the header row (-1) and every field row, and stores those rows' heights in other settings:
 * the pinned column count for row -1 and the subclass's row offset for field rows. A row is a
 * field row when the indexer's iterator at that row points to an entry that is a FieldDrawerList.
 * Subclasses supply the column model, view options, indexer, offset and updateRow. setRowHeight
 * writes the value back and then tells the sandbox's row-model notifier, passing rowIndex.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.IteratorIndexer;

public abstract class DistrGridRowModel extends DefaultGridRowModel {
    public Sandbox sandbox;
    public int rowIndex;

    public DistrGridRowModel(Sandbox sandbox, Grid grid, int rowIndex) {
        super(grid, true, false);
        this.sandbox = sandbox;
        this.rowIndex = rowIndex;
    }

    public abstract DefaultFieldGridColumnModel getColumnModel();

    public abstract DistrViewOptions getViewOptions();

    public abstract IteratorIndexer getIndexer();

    public abstract void updateRow(int i);

    public abstract int getRowOffset();

    /**
     * A negative row, a null indexer or a null iterator all give false.
     */
    public boolean isFieldRow(int row) {
        if (row >= 0) {
            IteratorIndexer indexer = getIndexer();
            if (indexer != null) {
                DistrViewRowIterator iter = (DistrViewRowIterator)indexer.advanceTo(row);
                if (iter != null) {
                    // The entry index is checked against the entry count first, so getEntryFor is
                    // only asked for an index that exists.
                    if (iter.getEntryIndex() < getViewOptions().countEntriesFor(iter.getRowObject())) {
                        if (getViewOptions().getEntryFor(iter.getRowObject(), iter.getEntryIndex()) instanceof FieldDrawerList) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isRowHidden(int row) {
        return (row == -1) || isFieldRow(row);
    }

    @Override
    public int getStoredRowHeight(int row) {
        if (row == -1) {
            // Not a pixel height: with 2 pinned columns, row -1 reports 2.
            return getColumnModel().getPinnedCount();
        }
        if (isFieldRow(row)) {
            return getRowOffset();
        }
        // Returns -1 for every ordinary row.
        return -1;
    }

    @Override
    public void setRowHeight(int row, int height) {
        // Mirrors getStoredRowHeight: the value goes to the pinned count for row -1, or to updateRow
        // for field rows.
        if (row == -1) {
            getColumnModel().setPinnedCount(height);
        }
        else if (isFieldRow(row)) {
            updateRow(height);
        }
        else {
            // Ordinary rows are ignored, and no change notice is sent for them.
            return;
        }
        sandbox.getRowModelNotifier().rowModelChanged(this, rowIndex);
    }
}
