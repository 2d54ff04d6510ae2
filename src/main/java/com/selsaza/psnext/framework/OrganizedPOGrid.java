/*
 * An abstract spreadsheet grid that shows organized PO rows from an OrganizedPOGridDataModel. It
 * takes its columns, fonts and header height from the active view preference item of the
 * preference manager a subclass supplies. When a cell is drawn or edited, labor resources and
 * costs that have no counterpart or differ from it get a re-derived font, and published or
 * non-editable rows get a fixed background. The edit commands are built in addNotify and handed to
 * an action delegator by buildActionListeners, while subclasses supply deletion and the after-cut
 * and after-paste steps. Cell editors over Locker providers are wrapped so their lock requests
 * return through cellLockRequested and reach every registered GridLockListener.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DataComparingField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridLockEvent;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.LockerGridCellEditor;
import com.selsaza.psnext.spreadsheet.LockerGridCellListener;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public abstract class OrganizedPOGrid extends FieldGrid implements LockerGridCellListener, ActivePreferenceItemGetter {
    //Action Listeners
    private ExtActionListener deleteListener, cutListener, copyListener, pasteListener, pasteSpecialListener, selectAllListener;
    /**
     * Returned as the focus component of every edit command below.
     */
    private OrganizedPODefinitionView definitionView;
    /**
     * Stays 0 until setFontSize is called; it is the argument passed to deriveFont when a cell is
     * marked as differing from its counterpart.
     */
    private int fontSize;
    /**
     * Holds the GridLockListeners that fireLockEvent walks; the addGridLockListener overrides
     * route here as well.
     */
    private LinkedNodeList lockListeners;
    private ActiveItemFieldGridColumnModel columnModel;
    /**
     * Public and installed by the constructor. It caches header and row heights from the view
     * item's fonts.
     */
    public SimpleRowModel rowModel = new SimpleRowModel();

    public OrganizedPOGrid(OrganizedPODefinitionView definitionView, OrganizedPOGridDataModel dataModel) {
        super(dataModel.getSandbox(), dataModel, null, null, true, true);
        setDefinitionView(definitionView);

        // getPreferenceManager is abstract and is called here, during construction, before any
        // subclass field initializers have run, so an override must not depend on them.
        // refreshColumns below relies on the same call.
        columnModel = new ActiveItemFieldGridColumnModel(getPreferenceManager());

        lockListeners = new LinkedNodeList();
        setColumnModel(columnModel);
        setDataModel(dataModel);
        // The data model is registered to hear selection changes, so it follows what the user
        // selects in this grid.
        addSelectionListener(dataModel);

        setEditable(true);

        setRowModel(rowModel);
        // Runs last, after the column, data and row models are in place, because it reads the view
        // item through the preference manager and sets the selected index on this grid.
        refreshColumns();
    }

    public abstract InstanceState.PreferenceManager getPreferenceManager();

    /**
     * Scroll bar mode of a grid split beside a co-scrolled distribution grid: 1 (the other grid is
     * hidden) shows this grid's vertical scroll bar as needed, 0 leaves vertical scrolling to the
     * other grid.
     */
    public void setScrollBarMode(int mode) {
        setVerticalScrollBarPolicy(mode == 1 ? 20 : 21);
    }

    @Override
    public PreferenceItem getActivePreferenceItem() {
        return getViewPreferenceItem();
    }

    public OrganizedPOViewPreferenceItem getViewPreferenceItem() {
        ActivePreferenceManager preferenceManager = getPreferenceManager();
        // Gives null when there is no manager. Otherwise the active item must be an
        // OrganizedPOViewPreferenceItem, or the cast throws ClassCastException.
        return preferenceManager != null ? (OrganizedPOViewPreferenceItem) preferenceManager.getActiveItem() : null;
    }

    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int col, int row) {
        // A new popup menu is built on each request, bound to the given cell and to this grid's
        // preference manager.
        return new OrganizedPOGridPopupMenu((FieldGrid) grid, (FieldGridDataModel) dataModel, col, row, getPreferenceManager(), false);
    }

    /**
     * @return Returns the fontSize.
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * @param fontSize The fontSize to set.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public ExtActionListener getDeleteListener() {
        return deleteListener;
    }

    private void setDeleteListener(ExtActionListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public ExtActionListener getCutListener() {
        return cutListener;
    }

    private void setCutListener(ExtActionListener cutListener) {
        this.cutListener = cutListener;
    }

    public ExtActionListener getCopyListener() {
        return copyListener;
    }

    private void setCopyListener(ExtActionListener copyListener) {
        this.copyListener = copyListener;
    }

    public ExtActionListener getPasteListener() {
        return pasteListener;
    }

    private void setPasteListener(ExtActionListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    public ExtActionListener getPasteSpecialListener() {
        return pasteSpecialListener;
    }

    private void setPasteSpecialListener(ExtActionListener pasteSpecialListener) {
        this.pasteSpecialListener = pasteSpecialListener;
    }

    public ExtActionListener getSelectAllListener() {
        return selectAllListener;
    }

    private void setSelectAllListener(ExtActionListener selectAllListener) {
        this.selectAllListener = selectAllListener;
    }

    public OrganizedPODefinitionView getDefinitionView() {
        return definitionView;
    }

    private void setDefinitionView(OrganizedPODefinitionView definitionView) {
        this.definitionView = definitionView;
    }

    /* Points columnModel at the columns of the current view preference */
    public void refreshColumns() {
        // Refreshes the column model first, then copies the selected index from the view item's
        // own column model, which must be a DefaultFieldGridColumnModel for the cast to hold.
        columnModel.refresh();
        // The selected index is copied only when a view item exists.
        if (getViewPreferenceItem() != null) {
            DefaultFieldGridColumnModel parentColumnModel = (DefaultFieldGridColumnModel) getViewPreferenceItem().getGridColumnModel();
            setSelectedIndex(parentColumnModel.getSelectedIndex());
        }
        // Skips the repaint while the grid is not on screen.
        if (isShowing())
            repaint();
    }

    /* Lets the preference manager edit the current view item and refreshes it when changed */
    @Override
    public boolean handleDoubleClick(MouseEvent e) {
        // The result of insertItem decides both whether listeners hear fireItemChanged and what
        // the double click reports as handled.
        boolean update_list = getPreferenceManager().getList().insertItem((PreferenceItem) getViewPreferenceItem());
        if (update_list)
            getPreferenceManager().fireItemChanged();
        return update_list;
    }

    @Override
    public GridCellRenderer getHeaderRenderer(int column, Object value) {
        GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super.getHeaderRenderer(column, value);
        FieldGridColumnModel colModel = (FieldGridColumnModel) getColumnModel();
        Field f = colModel.getField(column);
        OrganizedPOGridDataModel dataModel = (OrganizedPOGridDataModel) getDataModel();
        // Each header gets the icon the data model gives for that column's field. This depends on
        // the superclass handing back a GridCellHeaderRenderer.
        renderer.setHeaderIcon(dataModel.getSortIcon(f));
        return renderer;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The commands are created only when the grid is added to a container, so these getters,
        // and buildActionListeners, give null before the first addNotify. Each later addNotify
        // replaces all six with new instances.
        setDeleteListener(new DeleteCommand());
        setCutListener(new CutCommand());
        setCopyListener(new CopyCommand());
        setPasteListener(new PasteCommand());
        setPasteSpecialListener(new PasteSpecialCommand());
        setSelectAllListener(new SelectAllCommand());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    @Override
    public void configureRendererWithValue(int row, int col, GridCellRendererInfo info, Object value) {
        super.configureRendererWithValue(row, col, info, value);
        // The header (row below 0) takes the view's header font, and body cells with a column of 0
        // or more take its cell font. A body row with a negative column keeps the superclass font.
        if (row < 0)
            info.setFont(getViewPreferenceItem().getHeaderFont());
        else if (col >= 0)
            info.setFont(getViewPreferenceItem().getCellFont());

        OrganizedPOGridDataModel dataModel = (OrganizedPOGridDataModel) getDataModel();

        // The provider and field are looked up directly from the cell's row and column.
        final FieldDataProvider fdp = dataModel.getDataProvider(info.getRow(), info.getColumn(), false);
        final Field f = dataModel.getCellField(info.getRow(), info.getColumn(), fdp);
        // Only LaborResource and Cost providers are compared with their counterpart from
        // getOtherMe. The font is re-derived when there is no counterpart, or when the cell's
        // field reports a difference.
        if (fdp != null && (fdp instanceof LaborResource || fdp instanceof Cost)) {
            if (((OrganizedPO) fdp).getOtherMe() == null) {
                info.setFont(info.getFont().deriveFont(getFontSize()));
            } else if (f instanceof DataComparingField) {
                if (!((DataComparingField) f).compareData(fdp, (FieldDataProvider) ((OrganizedPO) fdp).getOtherMe())) {
                    info.setFont(info.getFont().deriveFont(getFontSize()));
                }
            } else if (f instanceof ComparingField) {
                if (((ComparingField) f).compare(fdp, true, (FieldDataProvider) ((OrganizedPO) fdp).getOtherMe()) != 0) {
                    info.setFont(info.getFont().deriveFont(getFontSize()));
                }
            }

            // Published wins over non-editable: a published item that cannot be edited still gets
            // the published color, not the light gray.
            if (((OrganizedPO) fdp).isPublished())
                info.setBackground(new Color(195, 222, 255));
            else if (!((OrganizedPO) fdp).isEditable())
                info.setBackground(new Color(230, 230, 230));
        }
        // User providers are never compared with a counterpart. They only get the light gray
        // background when not editable, and the cast requires them to be OrganizedPO as well.
        if (fdp != null && fdp instanceof User) {
            if (!((OrganizedPO) fdp).isEditable())
                info.setBackground(new Color(230, 230, 230));
        }
    }

    @Override
    public void configureEditor(int row, int col, EventObject e, GridCellEditorInfo info, Object value) {
        // Follows the same font and background rules as configureRendererWithValue, so a cell
        // looks the same while it is being edited.
        super.configureEditor(row, col, e, info, value);
        if (row < 0)
            info.setFont(getViewPreferenceItem().getHeaderFont());
        else if (col >= 0)
            info.setFont(getViewPreferenceItem().getCellFont());

        OrganizedPOGridDataModel dataModel = (OrganizedPOGridDataModel) getDataModel();

        // The provider and field are looked up directly from the cell's row and column.
        final FieldDataProvider prov = dataModel.getDataProvider(info.getRow(), info.getColumn(), false);
        final Field f = dataModel.getCellField(info.getRow(), info.getColumn(), prov);
        if (prov != null && (prov instanceof LaborResource || prov instanceof Cost)) {
            OrganizedPO viewItem = (OrganizedPO) prov;

            if (viewItem.getOtherMe() == null) {
                info.setFont(info.getFont().deriveFont(getFontSize()));
            } else if (f instanceof DataComparingField) {
                if (!((DataComparingField) f).compareData(prov, (FieldDataProvider) viewItem.getOtherMe()))
                    info.setFont(info.getFont().deriveFont(getFontSize()));
            } else if (f instanceof ComparingField) {
                if (((ComparingField) f).compare(prov, true, (FieldDataProvider) viewItem.getOtherMe()) != 0)
                    info.setFont(info.getFont().deriveFont(getFontSize()));
            }
            if (viewItem.isPublished())
                info.setBackground(new Color(195, 222, 255));
            else if (!viewItem.isEditable()) {
                info.setBackground(new Color(230, 230, 230));
            }
        }
        if (prov != null && prov instanceof User) {
            OrganizedPO viewItem = (OrganizedPO) prov;
            if (!viewItem.isEditable()) {
                info.setBackground(new Color(230, 230, 230));
            }
        }
    }

    @Override
    public GridCellEditor getCellEditor(int row, int col, Object value) {
        GridCellEditor cellEditor = super.getCellEditor(row, col, value);
        // The provider is looked up for the requested row and column, without the creation flag.
        // Only a Locker gets the wrapper, and every other cell keeps the superclass editor.
        FieldDataProvider key = ((FieldGridDataModel) getDataModel()).getDataProvider(row, col, false);
        if (key instanceof Locker) {
            // This grid is the wrapper's LockerGridCellListener, so a lock request from the editor
            // comes back through cellLockRequested and then fireLockEvent.
            LockerGridCellEditor lockerGridCellEditor = new LockerGridCellEditor(cellEditor, (Locker) key, this);
            return lockerGridCellEditor;
        }
        return cellEditor;
    }

    /**
     * Registers the six command listeners under their action IDs. It should be called after
     * addNotify, or the listeners passed in are null.
     */
    public ExtActionListenerList buildActionListeners(ExtActionDelegator eact, Container ancestor) {
        ExtActionListenerList listeners = new ExtActionListenerList();
        listeners.add(eact, ExtActionIDs.CUT, getCutListener());
        listeners.add(eact, ExtActionIDs.COPY, getCopyListener());
        listeners.add(eact, ExtActionIDs.PASTE, getPasteListener());
        listeners.add(eact, ExtActionIDs.PASTE_SPECIAL, getPasteSpecialListener());
        listeners.add(eact, ExtActionIDs.SELECT_ALL, getSelectAllListener());
        listeners.add(eact, ExtActionIDs.DELETE, getDeleteListener());
        return listeners;
    }

    public void addLockListener(GridLockListener listener) {
        lockListeners.addNode(listener);
    }

    public void removeLockListener(GridLockListener listener) {
        lockListeners.remove(listener);
    }

    /** The grid's lock listeners are this grid's own, which its lock requests reach. */
    @Override
    public void addGridLockListener(GridLockListener listener) {
        addLockListener(listener);
    }

    @Override
    public void removeGridLockListener(GridLockListener listener) {
        removeLockListener(listener);
    }

    @Override
    public void cellLockRequested(int row, int col) {
        // Turns the cell coordinates from the locker editor into one GridLockEvent with this grid
        // as the source.
        fireLockEvent(new GridLockEvent(this, row, col));
    }

    public void fireLockEvent(GridLockEvent event) {
        // Moves the iterator to the start, then passes the same event to each listener in list
        // order, advancing only after each listener returns.
        ExtListIterator lockListenerIterator = lockListeners.extListIterator();
        lockListenerIterator.moveToStart();
        while (lockListenerIterator.hasNext()) {
            GridLockListener listener = (GridLockListener) lockListenerIterator.current();
            listener.onLockChanged(event);
            lockListenerIterator.next();
        }
    }

    @Override
    public void sortChanged() {
        OrganizedPOGridDataModel dataModel = (OrganizedPOGridDataModel) getDataModel();
        dataModel.onSortChanged();
    }

    @Override
    public boolean pasteFromFlavor(DataFlavor flavor) {
        // afterPaste runs only when the superclass paste succeeds, but the caller gets true either
        // way.
        if (super.pasteFromFlavor(flavor))
            afterPaste();
        return true;
    }

    @Override
    public boolean canCut() {
        // Cut, copy and paste are enabled by one rule: the grid is not read-only. Nothing here
        // checks the selection.
        return !isReadOnly();
    }

    @Override
    public boolean canCopy() {
        return !isReadOnly();
    }

    @Override
    public boolean canPaste() {
        return !isReadOnly();
    }

    @Override
    public boolean cut() {
        // Likewise afterCut runs only when the superclass cut succeeds, while true is returned in
        // every case.
        if (super.cut())
            afterCut();
        return true;
    }

    /**
     * Clearing the selected cells (the Delete key) is one undo step, as the planner grid's Clear.
     */
    @Override
    public boolean clearSelectedCells() {
        // All cell changes made by the superclass clear are gathered into one undo group.
        getSandbox().getActionManager().startUndoGroup("Clear", 101);
        boolean rc = super.clearSelectedCells();
        if (!rc)
            getSandbox().getActionManager().cancelUndoGroup();
        // endUndoGroup runs on both paths, after cancelUndoGroup when nothing was cleared, so the
        // group opened above is always closed.
        getSandbox().getActionManager().endUndoGroup();
        return rc;
    }

    public abstract void deleteSelection();

    public boolean hasSelection() {
        // True when getSelectedRows(true) returns at least one row. It drives whether the Delete
        // command is enabled.
        return getSelectedRows(true).length > 0;
    }

    public abstract void afterCut();

    /**
     * Whether the user may move rows. The rows of an organized PO grid keep the order of the view's
     * sort fields, so by default they cannot be moved; a grid with its own row order says true.
     */
    public boolean canMoveRows() {
        return false;
    }

    /** Whether cut rows may be moved (pasted elsewhere); as canMoveRows unless a grid says otherwise. */
    public boolean canMoveRowsAfterCut() {
        return canMoveRows();
    }

    /** Whether rows may be inserted after a cut; as canMoveRows unless a grid says otherwise. */
    public boolean canInsertAfterCut() {
        return canMoveRows();
    }

    public abstract void afterPaste();

    /**
     * Each command ties its enabled state to one grid check, runs one grid method, and reports
     * this grid as its container and the definition view as the component to focus. Delete is
     * enabled only when rows are selected.
     */
    class DeleteCommand extends ExtActionListenerAdapter {
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(hasSelection());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            deleteSelection();
        }

        @Override
        public Container getContainer() {
            return OrganizedPOGrid.this;
        }

        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }
    }

    /**
     * Enabled by canCut; running it calls cut, which then calls afterCut if the superclass cut
     * succeeded.
     */
    class CutCommand extends ExtActionListenerAdapter {
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canCut());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            cut();
        }

        @Override
        public Container getContainer() {
            return OrganizedPOGrid.this;
        }

        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }
    }

    /**
     * Enabled by canCopy; runs copy without any after-step.
     */
    class CopyCommand extends ExtActionListenerAdapter {
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canCopy());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            copy();
        }

        @Override
        public Container getContainer() {
            return OrganizedPOGrid.this;
        }

        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }
    }

    /**
     * Enabled by canPaste; passes a null flavor to pasteFromFlavor, so the superclass chooses the
     * flavor and afterPaste runs only on success.
     */
    class PasteCommand extends ExtActionListenerAdapter {
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canPaste());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            pasteFromFlavor(null);
        }

        @Override
        public Container getContainer() {
            return OrganizedPOGrid.this;
        }

        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }
    }

    /**
     * Inherits the enabled rule, container and focus from PasteCommand, but runs
     * pasteFromClipboard instead of this class's pasteFromFlavor override.
     */
    class PasteSpecialCommand extends PasteCommand {
        @Override
        public void actionPerformed(ActionEvent e) {
            pasteFromClipboard();
        }
    }

    class SelectAllCommand extends ExtActionListenerAdapter {
        @Override
        public void applyEnabled(ExtAction action) {
            // Select All is always enabled, even on a read-only grid or an empty one.
            action.setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            selectAll();
        }

        @Override
        public Container getContainer() {
            return OrganizedPOGrid.this;
        }

        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }
    }

    /**
     * Row 0 and every later row share one height, and row -1 is the header. Both heights are
     * cached lazily, with -1 meaning not yet measured, until invalidateCache resets them.
     */
    public class SimpleRowModel extends DefaultGridRowModel {
        private int headerHeight = -1;
        private int rowHeight = -1;

        public SimpleRowModel() {
            invalidateCache();
        }

        @Override
        public void invalidateCache() {
            super.invalidateCache();
            this.headerHeight = -1;
            this.rowHeight = -1;
        }

        @Override
        public boolean isRowHidden(int row) {
            // Only the header index -1 is reported hidden; every body row is shown.
            return (row == -1) ? true : false;
        }

        @Override
        public int getRowHeight(int row) {
            if (row == -1) // header
            {
                // The font part of the header height is measured once, as the header font's height
                // plus 4, for example 15 + 4 = 19.
                if (headerHeight == -1) {
                    FontMetrics fm = getFontMetrics(getViewPreferenceItem().getHeaderFont());
                    headerHeight = fm.getHeight() + 4;
                }

                DefaultFieldGridColumnModel columnModel = (DefaultFieldGridColumnModel) getViewPreferenceItem().getGridColumnModel();
                // The header uses the larger of the font-based height and the height stored in the
                // view's column model. For example, 19 and 24 give 24, so a header the user has
                // made taller is not shrunk.
                return Math.max(headerHeight, columnModel.getHeaderHeight());
            } else // rows
            {
                if (rowHeight == -1) {
                    FontMetrics fm = getFontMetrics(getViewPreferenceItem().getCellFont());
                    // Every body row shares one height, the cell font's height plus 4. A font 13
                    // high, for example, gives rows of 17.
                    rowHeight = fm.getHeight() + 4;
                }
                return rowHeight;
            }
        }

        @Override
        public void setRowHeight(int row, int height) {
            // Only the header height can be changed, and it is stored in the view item's column
            // model rather than in this cache before the row model support fires a change. Calls
            // for body rows are ignored.
            if (row == -1) // header
            {
                DefaultFieldGridColumnModel columnModel = (DefaultFieldGridColumnModel) getViewPreferenceItem().getGridColumnModel();
                columnModel.setHeaderHeight(height);
                getGridPane().getRowModelSupport().fireChanged(this, 109);
            }
        }
    }
}
