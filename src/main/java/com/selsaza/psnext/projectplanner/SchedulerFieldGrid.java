/*
 * Grid of task fields that wires its edit commands (cut, copy, paste, paste special, clear, select
 * all, auto-fit columns and rows) into an action delegator while it is part of a component
 * hierarchy, and unregisters them when it leaves. Each command is a nested listener holding the
 * grid: applyEnabled asks the grid whether the operation is possible, and actionPerformed calls
 * the matching grid method. Cut, paste-from-flavor and clear are wrapped in an undo group on the
 * sandbox's action manager when transactional is true, and the group is cancelled when the
 * inherited operation returns false. The grid also builds its popup menus and fits row heights to
 * their contents.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.Rectangle;

/**
 * Extension of FieldGrid class. Adds all of the command actions.
 */
public class SchedulerFieldGrid extends FieldGrid {

    /**
     * Built anew on each addNotify and kept so removeNotify can unregister exactly the listeners
     * that were added; stays null if no delegator was present when the grid was shown.
     */
    private ExtActionListenerList actionListeners;
    /**
     * When null, addNotify registers no commands at all.
     */
    private ExtActionDelegator  actionDelegator;
    
    //if true then operations are transactional - the default behaviour
    public boolean transactional = true;
    
    /**
     * Only stores the delegator; commands are registered later, in addNotify, once the grid is
     * placed in a hierarchy.
     */
    public SchedulerFieldGrid(Sandbox sb, ExtActionDelegator actionDelegator,
        FieldGridDataModel dataModel, GridRowModel headerRowModel,             
        GridColumnModel headerColumnModel, boolean showHeaderColumn, 
        boolean showColumnHeader) {
        super(sb, dataModel, headerRowModel, headerColumnModel, showHeaderColumn, 
            showColumnHeader);
        this.actionDelegator = actionDelegator;
    }

    /**
     * Runs the superclass first, then registers one command per action id; each command is given
     * this grid, and ClearCommand also gets the grid as its container.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (actionDelegator != null) {
            actionListeners = new ExtActionListenerList();
            actionListeners.add(actionDelegator, ExtActionIDs.CUT,    new CutCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.COPY,    new CopyCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.PASTE,   new PasteCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.PASTE_SPECIAL,   new PasteSpecialCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.CLEAR,  new ClearCommand(this, this));
            actionListeners.add(actionDelegator, ExtActionIDs.SELECT_ALL, 
                new SelectAllCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.AUTO_FIT_COLUMNS,    
                new AutoFitColsCommand(this));
            actionListeners.add(actionDelegator, ExtActionIDs.AUTO_FIT_ROWS,    
                new AutoFitRowsCommand(this));
            
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Both checks are needed because the listener list exists only when a delegator was set at
        // addNotify time.
        if (actionDelegator != null && actionListeners != null)
            actionListeners.unregisterAll(actionDelegator);
    }
    
    /**
     *  Sets the action delegator
     */
    public void setActionDelegator(ExtActionDelegator newDelegator) {
        // The new delegator is used from the next addNotify on; commands already registered stay
        // where they were.
        actionDelegator = newDelegator;
    }

    /**
     * Create the popup menu for this grid
     */
    @Override
    public GridPopupMenu createPopupMenu(
            final Grid in_Grid,
            final GridDataModel gdm, 
            final int row,           
            final int col) {
        
        // Only a FieldGrid with a FieldGridDataModel gets the FieldGridPopupMenu, named
        // "mGridPopupMenu"; any other grid or model gets the superclass menu.
        if (in_Grid instanceof FieldGrid 
            && gdm instanceof FieldGridDataModel) {
            GridPopupMenu gm = new FieldGridPopupMenu(
            (FieldGrid)in_Grid,
            (FieldGridDataModel)gdm, 
            row, 
            col) {
            };
             
            gm.setName("mGridPopupMenu");
	        return gm;
        } else {
            return super.createPopupMenu(in_Grid, gdm, row, col);
        }
    }
    
    /**
     *  create the popup menu
     */
    public GridPopupMenu createSchedulerPopupMenu(Grid in_Grid, GridDataModel gdm, int row, int column,
        FieldSortListProvider in_fslp) {
        // Casts without checking, so the grid must be a FieldGrid and the model a
        // FieldGridDataModel or a ClassCastException is thrown.
        return new SchedulerGridPopupMenu((FieldGrid)in_Grid, (FieldGridDataModel)gdm, row, column, 
            in_fslp);
    }

    /**
     * Overridden paste method to create an undo group
     * @param flavor data flavor to paste
     */
    @Override
    public boolean pasteFromFlavor(final DataFlavor flavor) {
        // With transactional false, or with no sandbox, the paste runs with no undo group.
        Sandbox sb = transactional ? getSandbox() : null;
        if (sb != null) {
            sb.getActionManager().startUndoGroup("Paste", 101);
        }

        // On false, the open group is cancelled and then ended, so a failed paste leaves no undo
        // step; on true it is simply ended, giving one undo step for the whole paste.
        boolean rc = super.pasteFromFlavor(flavor);
        if ( sb != null ) {
            if (!rc)
                sb.getActionManager().cancelUndoGroup();
            sb.getActionManager().endUndoGroup();
        }
        return rc;
    }
    
    /**
     * Overridden cut method to create an undo group
     */
    @Override
    public boolean cut() {
        // Same undo-group wrapping as pasteFromFlavor: skipped when not transactional or without a
        // sandbox, cancelled and then ended when the inherited cut returns false.
        Sandbox sb = transactional ? getSandbox() : null;
        if (sb != null) {
            sb.getActionManager().startUndoGroup("Cut", 101);
        }

        boolean rc = super.cut();
        if ( sb != null ) {
            if (!rc)
                sb.getActionManager().cancelUndoGroup();
            sb.getActionManager().endUndoGroup();
        }
        return rc;
    }
    
    /**
     * Overridden clear method to create an undo group
     */
    @Override
    public boolean clearSelectedCells() {
        // Same undo-group wrapping as cut, applied to clearing the selected cells.
        Sandbox sb = transactional ? getSandbox() : null;
        if (sb != null) {
            sb.getActionManager().startUndoGroup("Clear", 101);
        }

        boolean rc = super.clearSelectedCells();
        if (sb != null) {
            if (!rc)
                sb.getActionManager().cancelUndoGroup();
            sb.getActionManager().endUndoGroup();
        }
        return rc;
    }

    /**
     * False when there is no row model or the grid has zero rows, which disables the auto-fit rows
     * command.
     */
    public boolean canAutoFitRows() {
        return getRowModel() != null && getRowCount() > 0;
    }

    /**
     * Fits the rows to their contents: each row is given the height its cells need (a wrapped
     * name, say), dropping the height set on it before.
     */
    public void autoFitRows() {
        // Each row is sized first; a DefaultGridRowModel then has its cache invalidated once,
        // after the loop, and refresh repaints the grid with the new heights.
        GridRowModel model = getRowModel();
        for (int row = 0; row < getRowCount(); row++) {
            autosizeRow(row);
        }
        if (model instanceof DefaultGridRowModel) {
            ((DefaultGridRowModel) model).invalidateCache();
        }
        refresh();
    }

    /**
     * True when the selection (or, without one, the current cell) is made of whole rows.
     */
    public boolean isRowSelection() {
        // Any range with x of zero or more starts at a real column and makes the result false;
        // only ranges with negative x count as whole rows. With no ranges at all the result is
        // false. Example: ranges at x=-1 and x=-1 give true; adding one at x=0 gives false.
        ExtIterator it = getSelectionRanges(true);
        boolean any = false;
        for (it.reset(); it.hasNext();) {
            Rectangle r = (Rectangle) it.next();
            if (r.x >= 0)
                return false;
            any = true;
        }
        return any;
    }
    
    /**
     *  ExtActionListener for Sandboxed Grids
     */
    static class SchedulerFieldGridActionListener extends ExtActionListenerAdapter {
    
        /**
         * The one-argument form uses the grid itself as the container.
         */
        public SchedulerFieldGridActionListener(SchedulerFieldGrid temperror) {
          this(temperror, temperror);
        }
    
        public SchedulerFieldGridActionListener(SchedulerFieldGrid temperror,
                                                Container tempparent) {
          grid = temperror;
          parent = tempparent;
        }
    
        /**
         * The grid is the component reported for focus for every command.
         */
        @Override
        public Component getFocusComponent() {
          return grid;
        }
        
        @Override
        public Container getContainer() {
          return parent;
        }
    
        /**
         * Read directly by every command subclass to reach the grid.
         */
        public SchedulerFieldGrid grid;
    
    
        private Container parent;
    }

    //-------------------------------------------------------------------------
    // Now all of the action listeners
    //-------------------------------------------------------------------------

    /**
     * Implements the cut command.
     */
    static class CutCommand extends SchedulerFieldGridActionListener {

        public CutCommand(SchedulerFieldGrid temperror) { 
                    super(temperror);
        }

        /**
         * Enabled exactly when the grid reports it can cut.
         */
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(grid.canCut());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Goes through the undo-wrapped cut override.
            grid.cut();
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Implements the copy command.
     */
    static class CopyCommand extends SchedulerFieldGridActionListener {

        public CopyCommand(SchedulerFieldGrid temperror) { 
                    super(temperror);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled exactly when the grid reports it can copy.
            action.setEnabled(grid.canCopy());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // copy is not overridden here, so it gets no undo group.
            grid.copy();
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Implements the paste command.
     */
    static class PasteCommand extends SchedulerFieldGridActionListener {

        public PasteCommand(SchedulerFieldGrid temperror) { 
            super(temperror);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Also used by PasteSpecialCommand, which inherits this enabling rule.
            action.setEnabled(grid.canPaste());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Goes through the undo-wrapped pasteFromFlavor override with a null flavor; how null
            // is handled is left to FieldGrid.
            grid.pasteFromFlavor(null);
        }
    }
    //-------------------------------------------------------------------------

    /**
     * Implements the paste special command.
     */
    static class PasteSpecialCommand extends PasteCommand {

        public PasteSpecialCommand(SchedulerFieldGrid temperror) { 
            super(temperror);
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // pasteFromClipboard is not overridden in this class, so paste special gets no undo
            // group from it.
            grid.pasteFromClipboard();
        }
    }
    //-------------------------------------------------------------------------

    /**
     * Implements the clear command.
     */
    static public class ClearCommand extends SchedulerFieldGridActionListener {

      public ClearCommand(
          SchedulerFieldGrid temperror,
          Container tempparent) {
        super(temperror, tempparent);
      }

      @Override
      public void applyEnabled(ExtAction action) {
        // Always enabled; whether anything gets cleared is left to clearSelectedCells.
        action.setEnabled(true);
      }

      @Override
      public void actionPerformed(ActionEvent event) {
          // Goes through the undo-wrapped clearSelectedCells override.
          grid.clearSelectedCells();
      }
    }

    //-------------------------------------------------------------------------

    /**
     * Implements the select all command.
     */
    static class SelectAllCommand extends SchedulerFieldGridActionListener {

        public SelectAllCommand(SchedulerFieldGrid temperror) { 
                
                super(temperror);

        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled unconditionally, whatever is selected.
            action.setEnabled(true);
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            grid.selectAll();
        }
    }
    
    /**
     * Implements the autofitsize columns command.
     */
    static class AutoFitColsCommand extends SchedulerFieldGridActionListener {

        public AutoFitColsCommand(SchedulerFieldGrid temperror) { 
                    super(temperror);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled exactly when the grid reports it can auto-fit columns.
            action.setEnabled(grid.canAutoFitColumns());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            grid.autoFitColumns();
        }
    }
    
    /**
     * Implements the auto fit rows command.
     */
    static class AutoFitRowsCommand extends SchedulerFieldGridActionListener {

        public AutoFitRowsCommand(SchedulerFieldGrid temperror) { 
                    super(temperror);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Uses canAutoFitRows above, so the command is disabled for an empty grid or one
            // without a row model.
            action.setEnabled(grid.canAutoFitRows());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Sizes every row and repaints; it is not wrapped in an undo group.
            grid.autoFitRows();
        }
    }

}
