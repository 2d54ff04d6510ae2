package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOGridPopupMenu;
import com.selsaza.psnext.framework.OrganizedPOViewPreferenceItem;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This class manages the grid that displays contract detail information on the
 * resource manager UI. This grid displays a list of contract requests for a
 * resource as a collapsible tree of resource commitments.
 */
public class ContractGrid extends OrganizedPOGrid implements OutlineAdjustmentListener, GridCellExpander {

    /** The resource bundle for language translation. */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.ContractGrid");

    /** The outliner. */
    public Outliner outliner;

    /** The node renderer. */
    public OutlineNodeRenderer nodeRenderer;

    /** The node editor. */
    public OutlineNodeEditor nodeEditor;

    /** The icon provider. */
    public OutlineIconProvider iconProvider = new OutlineIconProvider();

    /** The fields. */
    private Field[] fields;

    /** The flavor. */
    private DataFlavor flavor;

    /** The preference manager. */
    public InstanceState.PreferenceManager preferenceManager;

    /**
     * Constructs a <code>ContractGrid</code> given a parent
     * <code>OrganizedPODefinitionView</code> and a specific
     * <code>ContractGridDataModel</code> as arguments.
     * 
     * @param owner
     *        the definition view to which the new grid belongs
     * @param model
     *        the data model to use for the new grid
     * @param outliner
     *        the outliner
     */
    public ContractGrid(OrganizedPODefinitionView owner, ContractGridDataModel model, Outliner outliner) {
        super(owner, model);
        // The outliner argument is overwritten by the model's outliner, so the parameter value is
        // ignored; the grid and the model always share one outliner, which the node renderer and
        // editor below rely on.
        this.outliner = (outliner = model.getOutliner());
        nodeRenderer = new OutlineNodeRenderer(new GridCellLabelRenderer(), outliner);
        nodeRenderer.getNodePanel().setIconProvider(iconProvider);
        nodeEditor = new OutlineNodeEditor(new GridCellTextEditor(), outliner);
        nodeEditor.getNodePanel().setIconProvider(iconProvider);
        nodeEditor.addOutlineAdjustmentListener(this);

        // Fields are reset before setFields so matchesFields sees only the outline field; any cell
        // whose column field has the same owner type and id gets the tree renderer and editor.
        fields = null;
        Field[] candidateFields = new Field[] { Util.getClientContext().getResourceRequestProvider().nameField };
        setFields(candidateFields);
        // The grid's own flavor carries a list of field data providers of field type 6;
        // canImportData, importFieldData and the transfer handler all compare against this one
        // instance.
        flavor = FDPArrayListDataFlavor.forFieldType(6);
        // Allow drag and drop in this grid.
        getTable().setTransferHandler(new TransferHandler(this));
        setGridName("gridContracts");
        getTable().setDropTarget(new ContractGridDropTarget(this));
    }

    /**
     * Returns the preference manager of the definition view, looked up on
     * first use.
     * 
     * @return the preference manager, or null if there is no definition view
     */
    @Override
    public InstanceState.PreferenceManager getPreferenceManager() {
        // The preference manager is looked up lazily because the definition view may not be
        // attached when the grid is built; while it is missing, null is returned and the lookup is
        // retried on the next call.
        if (this.preferenceManager == null) {
            OrganizedPODefinitionView owner = this.getDefinitionView();
            if (owner != null) {
                this.preferenceManager = owner.getMgr().getInstanceState()
                        .getPreferenceManager(18, 1L);
            }
        }
        return this.preferenceManager;
    }

    @Override
    public OrganizedPOViewPreferenceItem getPreferenceItem() {
        ActivePreferenceManager pm = this.getPreferenceManager();
        // Callers must handle a null item when no preference manager could be found yet.
        return pm != null ? (OrganizedPOViewPreferenceItem) pm.getCurrentItem() : null;
    }

    /**
     * Builds action listeners given an <code>ExtActionDelegator</code> and a
     * component. The actions include insert, cut, copy, paste, paste special,
     * select all and delete.
     * 
     * @param delegator
     *        the action delegator for the specified listeners
     * @param containerView
     *        the component that will contain the new listeners
     * 
     * @return the action listeners given the action delegator and component
     */
    @Override
    public ExtActionListenerList buildActionListeners(ExtActionDelegator delegator, Container containerView) {
        ExtActionListenerList actionListeners = new ExtActionListenerList();
        actionListeners.add(delegator, ExtActionIDs.INSERT_AFTER, new InsertAfterCommand());
        actionListeners.add(delegator, ExtActionIDs.CUT, getCutListener());
        actionListeners.add(delegator, ExtActionIDs.COPY, getCopyListener());
        actionListeners.add(delegator, ExtActionIDs.PASTE, getPasteListener());
        actionListeners.add(delegator, ExtActionIDs.PASTE_SPECIAL, getPasteSpecialListener());
        actionListeners.add(delegator, ExtActionIDs.SELECT_ALL, getSelectAllListener());
        actionListeners.add(delegator, ExtActionIDs.DELETE, getDeleteListener());
        return actionListeners;
    }

    /**
     * Returns the popup menu given a <code>Grid</code>, a
     * <code>GridDataModel</code> and two integer arguments.
     * 
     * @param grid
     *        the grid in which the popup menu will appear
     * @param model
     *        the data model for the menu
     * @param i1
     *        the first integer argument
     * @param i2
     *        the second integer argument
     * 
     * @return the popup menu
     */
    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int i1, int i2) {
        return new OrganizedPOGridPopupMenu((FieldGrid) grid, (FieldGridDataModel) model, i1, i2,
                getPreferenceManager(), true);
    }

    /**
     * Makes the object of the selected cell (a request or commitment) the sandbox's current object
     * of its kind (the category is its provider id, as ResourceStatusPanel sets the current
     * resource); a cell without a provider leaves the current objects unchanged.
     */
    public void setSelectedObject(Object selected) {
        if (selected instanceof FieldDataProvider) {
            FieldDataProvider fdp = (FieldDataProvider) selected;
            getSandbox().setCurrentObject(fdp.getFieldDataProviderId(), fdp);
        }
    }

    /**
     * Returns true if at least one resource commitment is selected, the
     * requests of the selected commitments can be modified, and the superclass
     * also returns true.
     * 
     * @return true if the selection holds modifiable resource commitments,
     *         false otherwise
     */
    @Override
    public boolean hasSelection() {
        // hasComm starts false, so a selection holding only requests, group rows or nulls never
        // counts as a selection.
        boolean hasComm = false;
        boolean canModify = true;
        ExtIterator iter = ((OrganizedPOGridDataModel) getDataModel()).listIterator(getIndexList(true),
                false);
        for (iter.first(); iter.hasNext(); iter.next()) {
            Object rowObject = iter.current();
            if (rowObject != null) {
                // Request rows are skipped without changing canModify; only commitment rows decide
                // the result.
                if (!(rowObject instanceof ResourceRequest)) {
                    if (!(rowObject instanceof ResourceCommitment)) {
                        continue;
                    }
                    hasComm = true;
                    ResourceRequest req = ((ResourceCommitment) rowObject)
                            .getRequest();
                    // canModify only stays true while every commitment's request is in state 1, 2
                    // or 5; one commitment in another state makes it false.
                    canModify = canModify && (req.getState() == 1
                            || req.getState() == 2
                            || req.getState() == 5);
                    if (!((ResourceCommitment) rowObject).getRequest()
                            .getOrganization().canEdit()) {
                        canModify = false;
                    }
                }
            }
        }
        // All three conditions must hold; the superclass check runs last, so it is not reached
        // when there is no commitment.
        return canModify && hasComm && super.hasSelection();
    }

    /**
     * Deletes the selection.
     */
    @Override
    public void deleteSelection() {
        // req tracks the request of the row processed last, so a request is submitted once when
        // the iteration moves on to a different request.
        ResourceRequest req = null;
        ExtIterator iter = ((OrganizedPOGridDataModel) getDataModel()).listIterator(getIndexList(true),
                false);
        for (iter.first(); iter.hasNext(); iter.next()) {
            Object rowObject = iter.current();
            if (rowObject != null) {
                if (rowObject instanceof ResourceRequest) {
                    // A new request row means the previous request is finished and is submitted
                    // with the true flag before switching.
                    if (req != null && req != rowObject) {
                        try {
                            // submit returns false while it cannot proceed yet; the loop waits for
                            // the client to go idle and retries until it succeeds or throws.
                            while (!ResourceProcessor.submit(req, true)) {
                                Client.waitForIdle();
                            }
                        } catch (ExtException e1) {
                            ErrorProcessing.handle(e1);
                        }
                    }
                    req = (ResourceRequest) rowObject;
                } else {
                    if (rowObject instanceof ResourceCommitment) {
                        // The old request is kept so it can be submitted when the commitment
                        // belongs to a different request than the previous row.
                        ResourceRequest oldReq = req;
                        req = ((ResourceCommitment) rowObject).getRequest();
                        if (oldReq != null && oldReq != req) {
                            try {
                                while (!ResourceProcessor.submit(oldReq, true)) {
                                    Client.waitForIdle();
                                }
                            } catch (ExtException e1) {
                                ErrorProcessing.handle(e1);
                            }
                        }
                        boolean locked = false;
                        if (Locker.Helper.tryLock(req, true)) {
                            locked = true;
                        }
                        // If the request cannot be locked, the whole deletion stops at once; rows
                        // already handled stay deleted and the undo history is discarded as
                        // below.
                        if (!locked) {
                            this.getSandbox().getUndoManager().reset();
                            return;
                        }
                        // The request is moved to state 2 and submitted with the false flag before
                        // its commitment is removed, unless it is already in that state.
                        if (req.getState() != 2) {
                            req.setState(2);
                            try {
                                while (!ResourceProcessor.submit(req, false)) {
                                    Client.waitForIdle();
                                }
                            } catch (ExtException e1) {
                                ErrorProcessing.handle(e1);
                            }
                        }
                        // The current cell is reselected before the row set changes, to keep the
                        // cursor on a valid cell.
                        this.selectCell(this.getCurrentRow(),
                                this.getCurrentColumn());
                        req.removeCommitment((ResourceCommitment) rowObject);
                        // DB state 3 marks the request as changed so it is stored; the refresh
                        // then redraws the request's row rather than the removed commitment's.
                        req.setDBstate(3);
                        refreshRow(((ContractGridDataModel) getDataModel())
                                .indexOfPO((FieldDataProvider) req), false);
                        Util.getClientContext().getChangeNotifier().notifyChange(this, 40);
                    }
                    // This runs after every non-request row, so the current request is submitted
                    // again after each removed commitment, not only once at the end.
                    if (req != null) {
                        try {
                            while (!ResourceProcessor.submit(req, true)) {
                                Client.waitForIdle();
                            }
                        } catch (ExtException e2) {
                            ErrorProcessing.handle(e2);
                        }
                    }
                }
            }
        }
        // Deletions go through submit rather than the undo manager, so the whole undo history is
        // discarded to stop earlier edits being undone against changed data.
        this.getSandbox().getUndoManager().reset();
    }

    /**
     * Indicate whether individual rows can be moved.
     * 
     * @return <code>true</code> if rows can be moved, <code>false</code>
     *         otherwise
     */
    @Override
    public boolean canMoveRows() {
        return true;
    }

    /**
     * Returns true, indicating that this object can move the rows after cutting
     * the text.
     * 
     * @return true, indicating that this object can move the rows after cutting
     *         the text
     */
    @Override
    public boolean canMoveRowsAfterCut() {
        return true;
    }

    /**
     * Returns true, indicating that we can insert after we cut.
     * 
     * @return true, indicating that we can insert after we cut
     */
    @Override
    public boolean canInsertAfterCut() {
        return true;
    }

    /** Does nothing for this grid. */
    @Override
    public void afterCut() {
    }

    /** Does nothing for this grid. */
    @Override
    public void afterPaste() {
    }

    /**
     * Add field data to the transfer instance.
     * 
     * @param transferData
     *        the transfer data instance to load
     * 
     * @return <code>true</code> if data was added to the transfer,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean addFieldDataToTransfer(GridTransferData transferData) {
        // Only requests in state 1 or 2 are put on the clipboard under field type 20; the list is
        // created lazily so nothing is added for a selection without such requests.
        boolean added = false;
        ArrayList<FieldDataProvider> prsList = null;
        ContractGridDataModel contractModel = (ContractGridDataModel) getDataModel();

        ExtIterator iter = contractModel.listIterator(getIndexList(true), true);

        for (iter.first(); iter.hasNext();) {
            FieldDataProvider fdp = (FieldDataProvider) iter.next();
            if (fdp instanceof ResourceRequest) {
                ResourceRequest req = (ResourceRequest) fdp;
                if (req.getState() == 1 || req.getState() == 2) {
                    if (prsList == null) {
                        prsList = new ArrayList<FieldDataProvider>();
                    }
                    prsList.add(fdp);
                }
            }
        }

        if (prsList != null) {
            try {
                // A failure to add the request list is ignored, and added then stays false.
                transferData.addItem(FDPArrayListDataFlavor.forFieldType(20), prsList);
                added = true;
            } catch (Exception e) { /* do nothing */
            }
        }

        // The superclass runs in any case, so its data is added too; the result is true if either
        // part added something.
        return super.addFieldDataToTransfer(transferData) || added;
    }

    /**
     * Configure the specified cell renderer given a row and column.
     * 
     * @param row
     *        the row of the cell to configure
     * @param col
     *        the column of the cell to configure
     * @param renderer
     *        the cell renderer
     * @param value
     *        the value to set in the renderer for the row and column cell
     */
    @Override
    public void configureRendererWithValue(int row, int col, GridCellRendererInfo renderer,
            Object value) {
        super.configureRendererWithValue(row,
                col, renderer, value);
        Object rowObj = ((ContractGridDataModel) getDataModel()).getRowObject(row);
        if (rowObj instanceof GridDisplayList.GroupDescriptor) {
            // Group rows get a fixed light grey background (RGB 210, 210, 210) after the
            // superclass has set its colours, so this colour wins.
            renderer.setBackground(new Color(210, 210, 210));
        }
    }

    /**
     * Invoked when the adjustment value changes.
     * 
     * @param e
     *        the event fired when some adjustment occurs
     */
    @Override
    public void adjustmentChanged(OutlineAdjustmentEvent e) {
        Object rowObject = e.getSource();
        // hasChildrenOf is used here as the "currently expanded" test: a node reporting children
        // is collapsed, any other node is expanded.
        boolean expand = outliner.hasChildrenOf(rowObject);
        outliner.setExpanded(rowObject, !expand);
        // The definition view, not the grid, is notified with change code 40, so dependent views
        // rebuild their rows.
        Util.getClientContext().getChangeNotifier().notifyChange(this.getDefinitionView(), 40);
    }

    /**
     * Returns the object located in the given cell specified by its row and column indexes.
     * 
     * @param row
     *        the cell's row index
     * @param column
     *        the cell's column index
     * 
     * @return the object at the given row and column
     */
    public Object getObjectAt(int row, int column) {
        Object object = null;
        ContractGridDataModel contractModel = (ContractGridDataModel) getDataModel();
        // The false flag is passed on to the model's getProviderAt; the result may be null or an
        // object that is neither request nor commitment.
        object = contractModel.getProviderAt(row, column, false);
        return object;
    }

    /**
     * Toggles the outline state of the object at the given row and column and
     * returns true if the object is expandable and the outliner reports it has
     * children; otherwise returns false.
     * 
     * @param row
     *        the cell's row index
     * @param column
     *        the cell's column index
     * 
     * @return true, if the outline state was toggled; false otherwise 
     */
    @Override
    public boolean canExpandRow(int row, int column) {
        boolean result = false;
        Object object = getObjectAt(row, column);
        // Despite its name this method toggles state: when the node is expandable and reports
        // children, it is collapsed as a side effect.
        if (outliner.isExpandable(object)
                && outliner.hasChildrenOf(object)) {
            adjustmentChanged(new OutlineAdjustmentEvent(object));
            result = true;
        }
        return result;
    }

    /**
     * Toggles the outline state of the object at the given row and column and
     * returns true if the object is expandable and the outliner reports it has
     * no children; otherwise returns false.
     * 
     * @param row
     *        the cell's row index
     * @param column
     *        the cell's column index
     * 
     * @return true, if the outline state was toggled; false otherwise 
     */
    @Override
    public boolean canCollapseRow(int row, int column) {
        boolean result = false;
        Object object = getObjectAt(row, column);
        // Like canExpandRow, this has a side effect: an expandable node without children is
        // toggled open.
        if (outliner.isExpandable(object)
                && !outliner.hasChildrenOf(object)) {
           adjustmentChanged(new OutlineAdjustmentEvent(object));
           result = true;
        }
        return result;
    }

    /**
     * Returns true if the object at the given cell is expandable and the
     * outliner reports it has no children.
     * 
     * @param row
     *        the cell's row index
     * @param column
     *        the cell's column index
     *
     * @return true if the object is expandable without children, false otherwise
     * */
    @Override
    public boolean canExpandColumn(int row, int column) {
        // This is a pure check with no toggling, unlike canExpandRow and canCollapseRow.
        boolean result = false;
        Object object = getObjectAt(row, column);
        if (outliner.isExpandable(object)
                && !outliner.hasChildrenOf(object)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the object at the given cell is expandable.
     * 
     * @param row
     *        the cell's row index
     * @param column
     *        the cell's column index
     * 
     * @return true if the object is expandable, false otherwise
     */
    @Override
    public boolean canCollapseColumn(int row, int column) {
        boolean result = false;
        Object object = getObjectAt(row, column);
        // Any expandable node qualifies, whatever its current state.
        if (outliner.isExpandable(object)) {
            result = true;
        }
        return result;
    }

    /**
     * Sets the fields for the grid columns for a given set of field definitions.
     * 
     * @param fields
     *        the field definitions
     */
    public void setFields(Field[] fields) {
        this.fields = fields;
    }

    /**
     * Returns true, if the field matches the field used in the grid column.
     * 
     * @return true, if the field matches the field used in the grid column.
     */
    public boolean matchesFields(Field field) {
        // A null field or an unset field list never matches. Fields compare by owner type and id,
        // not by identity.
        if (field != null && fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (field.getOwnerType() == (fields[i].getOwnerType())
                        && field.getId() == (fields[i].getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the renderer to use over for the chosen cell.
     * 
     * @param row
     *        the grid row
     * @param column
     *        the grid column
     * @param renderer
     *        the default renderer for the column
     * 
     * @return the renderer to use over for the chosen cell
     */
    @Override
    public GridCellRenderer getCellRenderer(int row, int column, Object renderer) {
        // The superclass renderer is always computed first, because it becomes the delegate
        // wrapped by the node renderer.
        GridCellRenderer r = super.getCellRenderer(row, column, renderer);
        ContractGridDataModel contractModel = (ContractGridDataModel) getDataModel();
        Object rowObj = contractModel.getRowObject(row);
        if (rowObj instanceof GridDisplayList.GroupDescriptor) {
            if (column == 0) {
                // A single nodeRenderer instance is reused for every cell, so its delegate and
                // node are reset on each call and it is only valid until the next call.
                nodeRenderer.setContentRenderer(r);
                nodeRenderer.setNode(rowObj);
                return nodeRenderer;
            } else {
                // Non-first columns of a group row get a plain text renderer instead of the column
                // renderer.
                return new GridCellTextRenderer();
            }
         } else {
             Field f = ((FieldGridColumnModel) this.getColumnModel()).getField(column);
             GridCellRenderer renderer2 = r;
             if (matchesFields(f)) {
                 nodeRenderer.setContentRenderer(r);
                 nodeRenderer.setNode(getObjectAt(row, column));
                 renderer2 = nodeRenderer;
             }
             return renderer2;
         }

    }

    /**
     * Returns the editor to use over for the chosen cell.
     * 
     * @param row
     *        the grid row
     * @param column
     *        the grid column
     * @param editor
     *        the default editor for the column
     * 
     * @return the editor to use over for the chosen cell
     */
    @Override
    public GridCellEditor getCellEditor(int row, int column, Object editor) {
        GridCellEditor e = super.getCellEditor(row, column, editor);
        ContractGridDataModel contractModel = (ContractGridDataModel) getDataModel();
        Object rowObj = contractModel.getRowObject(row);
        if (rowObj instanceof GridDisplayList.GroupDescriptor) {
            if (column == 0) {
                nodeEditor.setDelegate(e);
                nodeEditor.setNode(rowObj);
                return nodeEditor;
            }
            // Only the first column of a group row is editable; null leaves the other cells
            // without an editor.
            return null;
        } else {           
            Field f = ((FieldGridColumnModel) this.getColumnModel()).getField(column);
            GridCellEditor ed2 = e;
            if (matchesFields(f)) {
                nodeEditor.setDelegate(e);
                nodeEditor.setNode(getObjectAt(row, column));
                ed2 = nodeEditor;
            }
            return ed2;
        }
    }

    /**
     * Inserts the commitment.
     */
    public void insertCommitment() {
        // Every selected row gets a new commitment; the loop stops at the first request that
        // cannot be locked, keeping the inserts made before it.
        ExtIterator iter = ((OrganizedPOGridDataModel) getDataModel()).listIterator(getIndexList(true),
                false);
        for (iter.first(); iter.hasNext(); iter.next()) {
            Object rowObject = iter.current();
            if (rowObject != null) {
                if (rowObject instanceof ResourceRequest) {
                    ResourceRequest req = (ResourceRequest) rowObject;
                    boolean locked = false;
                    if (Locker.Helper.tryLock(req, true)) {
                        locked = true;
                    }
                    if (!locked) {
                        return;
                    }
                    // Moving the request into state 2 is submitted outside the compound edit, and
                    // the undo history is cleared so that the state change cannot be undone.
                    if (req.getState() != 2) {
                        req.setState(2);
                        try {
                            while (!ResourceProcessor.submit(req, false)) {
                                Client.waitForIdle();
                            }
                            this.getSandbox().getUndoManager().reset();
                        } catch (ExtException e) {
                            ErrorProcessing.handle(e);
                        }
                    }
                    this.selectCell(this.getCurrentRow(),
                            this.getCurrentColumn());
                    // Creating the commitment and marking the request changed form one compound
                    // edit under change code 40, so a single undo removes both.
                    this.getSandbox().getUndoManager().beginCompoundEdit(
                            "Insert_Commitment", 40);
                    ((ResourceRequest) rowObject).createCommitment(0);
                    ((ResourceRequest) rowObject).setDBstate(3);
                    this.getSandbox().getUndoManager().endCompoundEdit();
                    Util.getClientContext().getChangeNotifier().notifyChange(this, 40);
                }

                if (rowObject instanceof ResourceCommitment) {
                    ResourceRequest req = ((ResourceCommitment) rowObject)
                            .getRequest();
                    boolean locked = false;
                    if (Locker.Helper.tryLock(req, true)) {
                        locked = true;
                    }
                    if (!locked) {
                        return;
                    }
                    if (req.getState() != 2) {
                        req.setState(2);
                        try {
                            while (!ResourceProcessor.submit(req, false)) {
                                Client.waitForIdle();
                            }
                            this.getSandbox().getUndoManager().reset();
                        } catch (ExtException e) {
                            ErrorProcessing.handle(e);
                        }
                    }
                    this.selectCell(this.getCurrentRow(),
                            this.getCurrentColumn());
                    // The new commitment is created at the selected commitment's index in its
                    // request.
                    int index = req.indexOfCommitment((ResourceCommitment) rowObject);
                    this.getSandbox().getUndoManager().beginCompoundEdit(
                            "Insert_Commitment", 40);
                    req.createCommitment(index);
                    req.setDBstate(3);
                    this.getSandbox().getUndoManager().endCompoundEdit();
                    Util.getClientContext().getChangeNotifier().notifyChange(this, 40);
                }
            }
        }
    }

    /**
     * Override the canImportData method to provide your custom field types.
     * 
     * @param t
     *        the transferable
     * 
     * @return true if the import is supported, false otherwise
     */
    @Override
    public boolean acceptsTransferable(Transferable t) {
        // A null transferable skips the check against the grid's own flavor and goes to the
        // superclass.
        if (t != null && t.isDataFlavorSupported(flavor))
            return true;
        else
            return super.acceptsTransferable(t);
    }

    /**
     * Import a flavor for a fieldDataProvider.
     * 
     * @param t
     *        the transferable
     * @param dropPoint
     *        the drop point
     * @param isDrop
     *        <code>true</code> if this call is a drop, <code>false</code> if it
     *        is a paste
     * @param fieldDataProviderFlavor
     *        the data flavor
     */
    @Override
    public boolean importFieldData(Transferable t, Point dropPoint, boolean isDrop,
            DataFlavor fieldDataProviderFlavor) {
        boolean refresh = false;
        if (canImportFlavor(t, fieldDataProviderFlavor, flavor)) {
            // Insert the object at the drop point
            int row = dropPoint != null ? rowAt(dropPoint) : getCurrentRow();
            // Integer.MAX_VALUE is treated as "no row" along with negative values; such drops
            // import nothing and return false.
            if (row >= 0 && row != Integer.MAX_VALUE) {
                FieldDataProvider rowObj = ((FieldGridDataModel) this.getDataModel())
                        .getProviderAt(row, 0, false);
                ResourceRequest req = null;
                if (rowObj instanceof ResourceRequest) {
                    req = (ResourceRequest) rowObj;
                } else if (rowObj instanceof ResourceCommitment) {
                    req = ((ResourceCommitment) rowObj).getRequest();
                }
                // Check permissions to update and possibly create commitment
                if (req == null || !req.getOrganization().canEdit()) {
                    return false;
                }
                if (req.getState() != 1 && req.getState() != 2 && req.getState() != 5) {
                    return false;
                }
                // Try and lock request out.
                if (!Locker.Helper.tryLock(req, true)) {
                    return false;
                }

                // Get the resources
                try {
                    boolean addRes = false;
                    boolean nonLaborRes = false;
                    // The transfer list is assumed to hold LaborResource items; an element of
                    // another type fails with a ClassCastException that the catch clauses below do
                    // not cover.
                    ArrayList<LaborResource> l = (ArrayList<LaborResource>) t
                            .getTransferData(this.flavor);
                    // Add a resource to the commitment list
                    if (req != null) {
                        this.getSandbox().getUndoManager().beginCompoundEdit(
                                "Insert_Commitment", 40);
                        for (Iterator<LaborResource> it = l.iterator(); it.hasNext();) {
                            LaborResource resource = it.next();
                            // Each dropped resource gets a fresh id for its new commitment, even
                            // when it is rejected later.
                            long assignId = NewIDProcessor.getNewId(
                                    Util.getSessionData(), Util.getDBReqHeader(), 1);
                            ResourceCommitment assign = new ResourceCommitment(req, assignId);
                            long type = resource.getType();
                            // Resources of type 2 are not labor resources and are never assigned;
                            // they are counted for the warning below.
                            if (type == 2) {
                                nonLaborRes = true;
                            } else if (assign.assignResource(resource)) {
                                req.addCommitment(assign);
                                addRes = true;
                            }
                        }
                        // The compound edit is closed even when nothing was added, but it is not
                        // closed when getTransferData throws, because that happens before it
                        // begins.
                        this.getSandbox().getUndoManager().endCompoundEdit();
                        // The request is moved to state 2 and marked changed only if at least one
                        // commitment was added; in that case the method returns true.
                        if (addRes) {
                            refresh = true;
                            req.setState(2);
                            this.fireDataChanged(new GridDataEvent(this, row, 0));
                            req.setDBstate(3);
                            this.getSandbox().getChangeNotifier()
                                    .notifyChange(this, 40);
                        }
                        if (nonLaborRes) {
                            MessageDialog.showWarning(ContractGrid.resourceBundle, "At_least_one_of_the_resources");
                        }
                    }
                } catch (UnsupportedFlavorException | IOException e) {
                } catch (ExtException ee2) {
                    this.getSandbox().getUndoManager().endCompoundEdit();
                    ErrorProcessing.handle(ee2);
                }
            }
        } else {
            refresh = super.importFieldData(t, dropPoint, isDrop,
                    fieldDataProviderFlavor);
        }
        return refresh;
    }

    /**
     * Resolves the request of a request or commitment provider; the provider
     * itself is left unchanged.
     * 
     * @param provider
     *        the provider
     */
    public void prepareProvider(FieldDataProvider provider) {
        // The request is resolved here but not used, so calling this has no effect.
        if (provider instanceof ResourceRequest || provider instanceof ResourceCommitment) {
            ResourceRequest request = null;
            ResourceCommitment commitment = null;
            if (provider instanceof ResourceCommitment) {
                commitment = (ResourceCommitment) provider;
                request = commitment.getRequest();
            } else if (provider instanceof ResourceRequest) {
                request = (ResourceRequest) provider;
            }
        }

    }

    /**
     * Gets the flavor.
     * 
     * @param view
     *          the contract grid view
     * 
     * @return the flavor.
     */
    public static DataFlavor getFlavor(ContractGrid view) {
        // Static accessor so the inner transfer handler can reach the private flavor.
        return view.flavor;
    }

    /**
     * This is the transfer handler for the grid.
     */
    class TransferHandler extends FieldGrid.FieldGridTransferHandler {

        /**
         * Instantiates a new transfer handler.
         * 
         * @param grid
         *          the grid to associate the TransferHandler to
         */
        public TransferHandler(FieldGrid grid) {
            super(grid);
        }

        /**
         * Returns 3 if one of the flavors is the grid's flavor, otherwise the
         * result of the superclass.
         * 
         * @param c
         *          the component
         * @param flavors
         *          the data flavors
         * 
         * @return the flavor code
         */
        @Override
        public int hasStringFlavor(JComponent c, DataFlavor[] flavors) {
            for (int i = 0; i < flavors.length; i++) {
                // A match on the grid's own flavor returns code 3 before the superclass checks its
                // own flavors.
                if (ContractGrid.getFlavor(ContractGrid.this).equals(flavors[i])) {
                    return 3;
                }
            }
            return super.hasStringFlavor(c, flavors);
        }

        /**
         * Import the Transferable into the component.
         * 
         * @param c
         *          the component
         * @param t
         *          the transferable
         * 
         * @return <code>true</code> if the data was imported,
         *         <code>false</code> if not
         */
        @Override
        public boolean importData(JComponent c, Transferable t) {
            // Imports go through the sandbox variant with the false flag.
            return super.importDataWithSandbox(c, t, false);
        }
    }

    /**
     * Used to create a new ContractGrid drop target.
     */
    public static class ContractGridDropTarget extends GridDropTarget {

        /**
         * Instantiates a new contract grid drop target.
         * 
         * @param grid the grid
         */
        public ContractGridDropTarget(Grid grid) {
            super(grid);
        }

        /**
         * Returns which drop action will be invoked.
         *
         * @param action the drop action to be computed
         * @param p the drop point
         * 
         * @return the drop action
         */
        @Override
        public int computeDropAction(int action, Point p) {
            // The drop row is found from the y coordinate alone, so the horizontal position of the
            // drop does not matter.
            int row = this.getGrid().getRowAt(p, true);
            ContractGridDataModel model = (ContractGridDataModel) this.getGrid().getDataModel();
            Object obj = model.getProviderAt(row, 0, false);

            // Except in drag mode 1, a drop is allowed with action 1 only over a request row; any
            // other row gives action 0.
            if (this.dragMode != 1) {
                if (obj instanceof ResourceRequest) {
                    action = 1;
                } else {
                    action = 0;
                }
            }

            return super.computeDropAction(action, p);
        }
    }

    /**
     * Used to insert commitments.
     */
    class InsertAfterCommand extends ExtActionListenerAdapter {

        /**
         * Handle the "apply enabled" event.
         * 
         * @param act
         *        the action to which the listener applies
         */
        @Override
        public void applyEnabled(ExtAction act) {
            boolean canModify = true;
            ExtIterator iter = ((OrganizedPOGridDataModel) getDataModel()).listIterator(getIndexList(true),
                    false);
            // Only the first selected row is examined; when the selection is empty or starts with
            // a null row, canModify stays true.
            Object rowObject = iter.hasNext() ? iter.next() : null;
            if (rowObject != null) {
                if (rowObject instanceof ResourceRequest) {
                    ResourceRequest req = (ResourceRequest) rowObject;
                    canModify = (req.getState() == 1
                            || req.getState() == 2
                            || req.getState() == 5);
                    canModify = canModify & req.getOrganization().canEdit();
                }
                if (rowObject instanceof ResourceCommitment) {
                    ResourceRequest req = ((ResourceCommitment) rowObject).getRequest();
                    canModify = (req.getState() == 1
                            || req.getState() == 2
                            || req.getState() == 5);
                    canModify = canModify & req.getOrganization().canEdit();
                }
            }
            // The action is enabled only if iter.current() is null after that first row has been
            // read.
            boolean canInsert = canModify && iter.current() == null;
            act.setEnabled(canInsert);
        }

        /**
         * Invoked when the associated action is performed.
         * 
         * @param e
         *        the event to process
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            insertCommitment();
        }

        /**
         * Returns the definition view of the grid.
         */
        @Override
        public Component getFocusComponent() {
            return getDefinitionView();
        }

        /**
         * Returns the grid.
         */
        @Override
        public Container getContainer() {
            return ContractGrid.this;
        }
    }

    /**
     * Used to provide icons of resource contract details grid.
     */
    public static class OutlineIconProvider implements OutlineNodeIconProvider {

        /** The request icon. */
        private Icon requestIcon = null;

        /** The commit icon. */
        private Icon commitIcon = null;

        /**
         * Checks for icon objects.
         * 
         * @return always false
         */
        @Override
        public boolean hasIcons() {
            // hasIcons is false even though getExpandedIcon can return icons; the renderer decides
            // whether to ask.
            return false;
        }

        /**
         * Returns the icon for the object: the request icon for requests, the
         * commitment icon for commitments, or the icon of the object or of its
         * field data provider.
         * 
         * @param obj
         *          the object
         * 
         * @return the icon, or null if none applies
         */
        @Override
        public Icon getExpandedIcon(Object obj) {
            if (obj != null) {
                if (obj instanceof ResourceRequest) {
                    return getRequestIcon();
                } else if (obj instanceof ResourceCommitment) {
                    return getCommitIcon();
                } else if (obj instanceof IconProvider) {
                    return ((IconProvider) obj).getIcon();
                } else if (obj instanceof FieldDataProviderProvider) {
                    // Wrapper objects are unwrapped recursively, so a wrapped request or
                    // commitment still gets its own icon.
                    return getExpandedIcon(((FieldDataProviderProvider) obj)
                            .getFieldDataProvider());
                }
            }
            return null;
        }

        /**
         * Returns the collapsed object icon.
         * 
         * @param obj
         *          the object
         * 
         * @return always null
         */
        @Override
        public Icon getCollapsedIcon(Object obj) {
            return null;
        }

        /**
         * Returns the request icon.
         * 
         * @return the request icon
         */
        public Icon getRequestIcon() {
            // Icons are loaded once on first use and then cached per provider instance.
            if (requestIcon == null) {
                requestIcon = ImageUtil.loadIcon("resrequest.png");
            }
            return requestIcon;
        }

        /**
         * Returns the commitment icon.
         * 
         * @return the commit icon
         */
        public Icon getCommitIcon() {
            if (commitIcon == null) {
                commitIcon = ImageUtil.loadIcon("rescommit.png");
            }
            return commitIcon;
        }

        /**
         * Returns the default icon.
         * 
         * @param obj
         *          the object
         * 
         * @return always null
         */
        @Override
        public Icon getIcon4(Object obj) {
            return null;
        }
    }

}
