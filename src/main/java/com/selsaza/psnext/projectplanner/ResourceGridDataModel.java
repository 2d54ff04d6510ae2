/*
 * Backs a grid of labor resources or cost items with a shared item list, sorting that list in
 * place and keeping the sort undoable. sort archives the list, sorts it with Collections.sort,
 * then records an ArchiveData that swaps the model's comparator on undo and redo. sortByColumn and
 * reSort wrap this in a named undo sequence, chosen from the type of the first row's provider, and
 * then fire a view change. Data change events refresh the indexer and the display list before
 * marking the change tracker and notifying the view.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.undo.ArchiveList;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.IteratorIndexer;

import java.util.Collections;
import java.util.List;

/**
 * Common superclass for Resource Assignment and Cost grid data models.
 */
public abstract class ResourceGridDataModel extends IndexerFieldGridDataModel implements GridDataListener, ScrollListener {
    /**
     * Sorted in place by sort, so every holder of the same list reference sees the new order;
     * ArchiveList.archive captures it first so the sort can be undone.
     */
    public List items;
    private int viewId;
    /**
     * Passed to the change tracker on each data change; a value of 1 also turns off the undo
     * archiving in sort.
     */
    private long sortMode;

    /**
     * Comparator of the last sort, null until one is done; reSort does nothing while it is null,
     * and ArchiveData swaps it on undo and redo.
     */
    private FieldGridComparator comparator = null;
    public GridDisplayList displayList;
    public Grid grid;

    @SuppressWarnings("unchecked")
	public ResourceGridDataModel(Sandbox sb, FieldGridColumnModelProvider cmp, List items, int viewId, long sortMode) {
        super(sb, cmp);
        this.items = items;
        this.viewId = viewId;
        this.sortMode = sortMode;
        this.displayList = new GridDisplayList(sb);
    }

    @Override
    public void scrolled(ScrollEvent el) {
      // Only events whose xOffset is 2 scroll the grid, to the row given by yOffset; grid must be
      // set before such an event arrives.
      if (el.xOffset == 2) {
        grid.scrollTo(el.yOffset);
      }
    }

    // GridDataListener interface which is called after data changes
    @Override
    public void onDataChanged(GridDataEvent el) {
        // Refresh comes first so that the change tracker and the view listeners see the rebuilt
        // rows.
        refresh();

        getSandbox().getChangeTracker().markChanged(sortMode);
        getSandbox().getViewNotifier().fireChanged(el.getSource(), viewId);
    }

    @Override
    public int getNumRows() {
        IteratorIndexer indexer = getIndexer();
        int res;
        if(indexer!=null) {
            // One row more than the indexed items, so an indexer of 5 items gives 6 rows; without
            // an indexer the grid has no rows.
            res = indexer.size() + 1;
        }
        else {
            res = 0;
        }
        return res;
    }

    @Override
    public void refresh() {
        super.refresh();

        if(displayList!=null) {
            try {
                // The finally block pops the wait cursor even when the display refresh throws,
                // keeping push and pop paired.
                CursorMgr.pushWaitCursor();
                displayList.refresh( false, false);
            }
            finally {
                CursorMgr.popCursor();
            }
        }
    }
    @Override
    public FieldGridComparator getComparator() {
        return comparator;
    }

    @SuppressWarnings("unchecked")
	public void sort( FieldGridComparator comparator) {
        // Archive the list for undo unless the sort mode is 1
        if(sortMode!=1L) {
            ArchiveList.archive( items, "Res/Cost Item list sort");
        }

        // Sort item elements
        Collections.sort(items, comparator);

        if(sortMode!=1L) {
            // Runs before the comparator field is updated, so ArchiveData captures the previous
            // comparator; undo then restores it and redo puts the new one back.
            recordUndoState();
        }
        
        this.comparator = comparator;

    }

    public void sortByField( Field field) {
        if(field!=null) {
            // The third argument is false when isSortField reports this field, and true otherwise.
            sort( new DefaultFieldGridComparator(getSandbox(), field, (isSortField( field) ? false : true)));
        }
    }

    @Override
    public void sortByColumn( int colIndex) {
        Field field = getColumnModel().getField( colIndex);

        if ( field != null) {
            String operation = null;
            // The type of row 0's provider picks the undo sequence name; with any other type the
            // sort runs with no sequence opened here, and recordUndoState then adds an entry only
            // if the active manager already has a sequence.
            if ( getProvider(0, 0, false) instanceof LaborResource) {
                operation = "Sort_Resources";
            }
            else if ( getProvider(0, 0, false) instanceof Cost) {
                operation = "Sort_Cost_Items";
            }
            if ( operation != null) {
                getSandbox().getUndoManager().beginSequence( operation, viewId);
            }
            sortByField( field);
            if ( operation != null) {
                getSandbox().getUndoManager().endSequence();
            }
            // Fired whether or not an undo sequence was opened, with a null source.
            getSandbox().getViewNotifier().fireChanged( null, viewId);
        }
    }

    @Override
    public void reSort() {
        if ( getComparator() != null) {
            String operation = null;
            if ( getProvider(0, 0, false) instanceof LaborResource) {
                operation = "Re_sort_Resources";
            }
            else if ( getProvider(0, 0, false) instanceof Cost) {
                operation = "Re_sort_Cost_Items";
            }
            if ( operation != null) {
                getSandbox().getUndoManager().beginSequence( operation, viewId);
            }
            sort( getComparator());
            if ( operation != null) {
                getSandbox().getUndoManager().endSequence();
            }
            getSandbox().getViewNotifier().fireChanged( null, viewId);
        }
    }
    private void recordUndoState() {
        if(ExtUndoManager.getActiveManager()!=null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo( new ArchiveData("ResourceGridDataModel ArchiveData"));
        }
    }
    /**
     * Undo entry holding one comparator, which it swaps with the model's after the base undo or
     * redo. Example: sorting by B while A is set stores A; undo sets A and keeps B, and redo sets
     * B and keeps A again.
     */
    class ArchiveData extends ExtUndo {
        private FieldGridComparator comparator;
        public ArchiveData(String baseName) {
            super(baseName);
            comparator = getComparator(ResourceGridDataModel.this);
        }
        private void swapComparator() {
            FieldGridComparator temp = getComparator(ResourceGridDataModel.this);
            setComparator( ResourceGridDataModel.this, comparator);
            comparator = temp;
        }
        @Override
        public void undo() {
            super.undo();
            swapComparator();
        }
        @Override
        public void redo() {
            super.redo();
            swapComparator();
        }
    }

    /**
     * Static accessors over the private field, used by ArchiveData to read and swap the
     * comparator.
     */
    public static FieldGridComparator getComparator(ResourceGridDataModel model) {
       return model.comparator;
   }
    public static FieldGridComparator setComparator(ResourceGridDataModel model, FieldGridComparator fieldgridcomparator) {
        model.comparator = fieldgridcomparator;
        return fieldgridcomparator;
    }
}
