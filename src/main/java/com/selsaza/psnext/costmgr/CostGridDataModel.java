/*
 * Grid model behind the cost spreadsheet. It picks which sandbox cost list to show from the view
 * preference options and filters each cost by permission, state, type and active filters. It also
 * turns grid actions into sandbox changes. New rows go through createNewPO and addCost, which
 * register the cost with the sandbox and, inside an open undo sequence, record an edit whose undo
 * calls deleteCost. Deleting and locking run on worker threads that reach the server through
 * CostProcessor. onViewChanged publishes the selected draft rows by locking them, checking the
 * locks, then saving a published copy and the edit under one reserved generation number, and most
 * changes end with message 26, which onMessage answers by rebuilding the visible rows and
 * restoring the selection.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicCost;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Data model for the cost spreadsheet
 */
public class CostGridDataModel extends OrganizedPOGridDataModel{

    public static ResourceBundle bundle = ExtResourceBundle.load("costmgr.CostGridDataModel");

    /**
     * Filter manager of kind 11 from the definition view's instance state. matchesFilter asks it
     * about each cost, and onMessage hands it to onFilterChanged when the organization changes.
     */
    private InstanceState.FilterManager filterManager = getDefinitionView().getMgr().getInstanceState().getFilterManager(11);

    public CostGridDataModel(CostDefinitionView view){
        super(view);
    }

    /**
     * The cost view's own preference. Its options follow the cost types: A project costs (1),
     * B resource costs (2), C global costs (3); D shows the edits, E the published costs.
     */
    @Override
    public CostDefinitionView.ViewPreference getViewPreferences(){
        // The cast holds only when the definition view's preference object is a
        // CostDefinitionView.ViewPreference; any other object throws ClassCastException here.
        return (CostDefinitionView.ViewPreference) super.getViewPreferences();
    }

    /**
     * Option A takes precedence over C, and everything else falls back to 2. For example, A and C
     * both on gives 1, only C gives 3, and neither gives 2 even when option B is off.
     */
    private int computeCostType(){
        if(getViewPreferences().isOptionA())
            return 1;
        if(getViewPreferences().isOptionC())
            return 3;
        return 2;
    }

    @Override
    public FieldDataProvider createNewPO(){
        // The new cost belongs to the sandbox's current organization (current object of kind 7),
        // and its type comes from the view options.
        Cost c = new Cost((Organization)Util.getSandbox().getCurrentObject(7, 8L), Util.getSandbox(), computeCostType());
        // State 2 and version 1 are set before addCost, which may put the row straight into the
        // grid if matchesFilter accepts it.
        c.setDBstate(2);
        c.setVersion(1);
        addCost(c);
        return c;
    }

    @Override
    public void onColumnsChanged(){
        // Message 26 is the one onMessage answers with a full rebuild of the visible rows.
        getSandbox().getDispatcher().dispatch(this, 26);
    }

    @Override
    public int getPOCount(){
        return 17;
    }

    @Override
    public void prepareSelection(OrganizedPO selectedPO){
        // Only Cost rows change the sandbox selection; any other row type leaves the current cost
        // as it is.
        if(selectedPO instanceof Cost){
            Util.getSandbox().setCurrent(11, (Cost)selectedPO);
            // Message 108 announces the new current cost. This model answers it with a repaint,
            // and CostItemStatusPanel.onMessage answers it by showing the cost's name.
            Util.getSandbox().getDispatcher().dispatch(selectedPO, 108);
        }
    }

    @Override
    public void onMessage(Object sender, int message){
        switch(message){
        case 3:
        case 7:
        case 17:
        case 18:
            // These messages change only cell contents, so the data is refreshed and the cells
            // repainted without rebuilding the row list.
            fireDataChanged();
            getGrid().repaintCells(-1, -1, -1, -1);

            break;
        case 4:
            // Messages 4, 8 and 210 re-filter the rows against a different organization from the
            // global state: the current one, the pending one and the selected one, in that order.
            onFilterChanged(filterManager, Util.getSandbox().getGlobal().curOrg, 8L);
            break;
        case 8:
            onFilterChanged(filterManager, Util.getSandbox().getGlobal().curPendingOrg, 8L);
            break;
        case 26:
            // The order matters. The default row and the visible list are rebuilt before listeners
            // hear of the change, and the selection is restored only after the rows it refers to
            // exist again.
            updateDefaultPO();
            rebuildVisiblePOs();
            fireDataChanged();
            restoreSelection();
            getGrid().repaintCells(-1, -1, -1, -1);
            break;
        case 28:
            fireDataChanged();
            // Unlike the repaint-only cases, message 28 makes the grid reload its rows.
            getGrid().reload();
            break;
        case 49:
            // This is the owner of the list currently shown, which depends on options D and E
            // through getPOList.
            OrganizedPO currentPO = getPOList().getOwner();
            onPOChanged(currentPO);
            getGrid().repaintCells(-1, -1, -1, -1);
            break;
        case 108:
            getGrid().repaintCells(-1, -1, -1, -1);
            break;
        case 210:
            onFilterChanged(filterManager, Util.getSandbox().getGlobal().selOrg, 8L);
            break;
        default:
            break;
        }
    }

    @Override
    public String getCreateTitle(){
        return bundle.getString("Cancel_creation_of");
    }

    @Override
    public String getCreateMessage(){
        return bundle.getString("Cancel_Cost_Item_Edit");
    }

    @Override
    public String getEditTitle(){
        return bundle.getString("Cancel_edit_of");
    }

    @Override
    public String getEditMessage(){
        return bundle.getString("Cancel_Cost_Item_Edit");
    }

    @Override
    public void discardNew(OrganizedPO po){
        // Undoes a new row. The row leaves the sandbox's edit list and the grid's full list, then
        // message 26 rebuilds the visible rows.
        getSandbox().getEditCosts().remove5((Cost)po);
        getAllPOs().remove(po);
        getSandbox().getDispatcher().dispatch(this, 26);
    }

    @Override
    public void refreshView(){
        // Message 17 is one of onMessage's repaint-only cases, so cells refresh while the row list
        // stays as it is.
        getSandbox().getDispatcher().dispatch(this, 17);
    }

    @Override
    public boolean canAddRow(){
        // Permission is checked on the sandbox's current organization, the same one createNewPO
        // assigns. Without write rights the user sees that organization's name in a dialog, and no
        // row is added.
        if(!((Organization)Util.getSandbox().getCurrentObject(7, 8L)).canWriteCosts()){
            MessageDialog.showInformation(bundle, "You_do_not_have_permission", new Object[] {((Organization)Util.getSandbox().getCurrentObject(7, 8L)).getName()},"dlgCostItemCreatePermissions");
            return false;
        }
        return true;
    }

    @Override
    public OrganizedPO fetchCurrentPO() throws Throwable{
        // Replaces the current row with the sandbox's reloaded copy; getCurrentPO must hold a
        // Cost.
        return getSandbox().reloadCost((Cost)getCurrentPO());
    }

    @Override
    public void save(OrganizedPO po) throws Throwable{
        CostProcessor.saveCost((Cost)po);
    }

    @Override
    public void refreshGrid(){
        getSandbox().getDispatcher().dispatch(this, 26);
    }

    /**
     * Returns the cost list that matches the current view mode.
     */
    @Override
    public OrganizedPOList getPOList(){
        // Option D is tested first, so with D and E both on the edit list is shown. With neither
        // on, it is the edit list as well.
        if(getViewPreferences().isOptionD())
            return getSandbox().getEditCosts();
        else if(getViewPreferences().isOptionE())
            return getSandbox().getPublishedCosts();
        else
            return getSandbox().getEditCosts();
    }

    /**
     * Adds a cost to the sandbox and shows it when it passes the filter.
     */
    public void addCost(final Cost cost){
        // The sandbox always receives the cost, whatever list the view shows and whatever the
        // filter says.
        getSandbox().addCost(cost);
        // shown when the view lists the edited costs (getPOList), as it does unless it shows the published ones
        if(getPOList() == getSandbox().getEditCosts() && matchesFilter(cost)){
            getAllPOs().addLast2(cost);
            getSandbox().getDispatcher().dispatch(this, 26);
        }
        // the addition belongs to the step that made the row: undoing the step takes the row away
        // as the Delete command does (a saved row from the server too); redo brings it back as a
        // new row under edit, saved as a typed row is
        if(ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isSequenceActive()){
            // The edit is recorded only while the undo manager has a sequence open; outside one,
            // no undo edit is made for the addition.
            ExtUndoManager.getInstance().addEdit(new ExtUndo("Cost Item add"){
                @Override
                public void undo(){
                    super.undo();
                    deleteCost(cost);
                }

                @Override
                public void redo(){
                    super.redo();
                    // a published item is kept by the undo, as by Delete
                    if(cost.getDBstate() != 4)
                        return;
                    cost.setDBstate(2);
                    // Running addCost again registers the cost with the sandbox and shows it if
                    // the filter passes; onPOChanged then processes it as the changed row.
                    addCost(cost);
                    onPOChanged(cost);
                }
            });
        }
    }

    public boolean deleteCost(Cost cost){
        // A cost linked to another instance through getOtherMe, which is the copy onViewChanged
        // publishes into, is refused with false and nothing is removed.
        if(cost.getOtherMe() != null)
            return false;
        // The row leaves the edit list and the grid before the server call is made.
        discardNew(cost);
        // Delete in the worker thread
        final LinkedNodeList<Long> ids = new LinkedNodeList<Long>();
        // The worker purges a one-element ID list through the same CostProcessor.purgeCosts that
        // CostList.processRequirements uses for batches.
        ids.addLast2(new Long(cost.getInternalID()));
        WorkerThreadManager workerThread = new WorkerThreadManager(5000, ids, null, null){
            @Override
            public Object doWork(WorkerThreadManager manager){
                // Set status
                manager.setStatusMessage(bundle.getString("Deleting_cost_item_"));
                try{
                    // Get parameters
                    LinkedNodeList<Long> ids = (LinkedNodeList<Long>)this.getFirstParam();

                    // Do the processing
                    CostProcessor.purgeCosts(Client.getConnection(), Client.getSessionData(), ids);
                }catch(Throwable e){
                    ErrorProcessing.report(e);
                    // Any failure is reported here and turned into false, so the caller never sees
                    // the exception.
                    return new Boolean(false);
                }
                // An interrupted worker counts as a failed delete even though the purge call
                // returned.
                if(Thread.interrupted())
                    return new Boolean(false);
                return new Boolean(true);
            }
        };
        workerThread.executeDefault();
        boolean success = false;
        // A cancelled worker yields false without its result being read.
        if(workerThread.isCancelled())
            success = false;
        else
            success = ((Boolean)workerThread.getResult()).booleanValue();
        if(!success)
            return false;
        // The row is removed from the full list again. The current row is cleared if it was this
        // cost, so the grid does not keep a deleted row current.
        getAllPOs().remove(cost);
        if(getCurrentPO() == cost)
            setCurrentPO(null);
        // Rows are rebuilt only after finishSave has run on the cost.
        OrganizedPO.Helper.finishSave(cost);
        getSandbox().getDispatcher().dispatch(this, 26);
        return true;
    }

    @Override
    public boolean matchesFilter(OrganizedPO p){
        // The checks run in order and any one of them rejects the cost: read permission on its
        // organization, state 4, the type options, the filter manager at 8L, then the view's own
        // filter list.
        if(!p.getOrganization().canReadCosts()){
            return false;
        }
        if(p.getDBstate() == 4)
            return false;
        // Each cost type is shown only while its option is on. For example, a type 2 cost is
        // hidden once option B is off, whatever A and C say.
        if(!getViewPreferences().isOptionA() && ((Cost)p).getType() == 1)
            return false;
        if(!getViewPreferences().isOptionB() && ((Cost)p).getType() == 2)
            return false;
        if(!getViewPreferences().isOptionC() && ((Cost)p).getType() == 3)
            return false;
        if(!filterManager.accepts(getSandbox(), (Cost)p, null, 8L))
            return false;
        // A missing or empty filter list accepts every cost that got this far.
        if(getViewPreferences().getFilterList() == null || getViewPreferences().getFilterList().isEmpty())
            return true;
        if(!getViewPreferences().getFilterList().matches(getSandbox(), (Cost)p))
            return false;
        return true;
    }

    @Override
    public void onViewChanged(){
        // Ends any cell edit and reports no selected row before the grid selection is read for
        // publishing.
        getGrid().stopEditing();
        onPOSelectionChanged(null);
        int publishedCost = 0;
        // Phase 0: Build list of selected edits and lock them
        LinkedNodeList<Long> publishedIds = new LinkedNodeList<Long>();
        // Initialize a grid selection iterator
        ExtIterator selectedRows = ((CostGridDataModel)getGrid().getDataModel()).getRowIterator(getGrid().getSelectedRows(true), false);
        // Initialize a list to hold the edits
        LinkedNodeList<Cost> publishedEdits = new LinkedNodeList<Cost>();
        // Process each edit
        selectedRows.rewind();
        while(selectedRows.hasNext()){
            // Retrieve the Sandbox PO at this grid row
            FieldDataProvider d = (FieldDataProvider)selectedRows.next();
            // A null row ends the whole operation before anything is locked, even when earlier
            // rows were already collected.
            if(d == null)
                return;
            if(!(d instanceof Cost))
                continue;
            Cost edit = (Cost)d;
            // Rows already published are skipped silently. Only editable drafts are collected,
            // each as an ID and as a cost in the same order.
            if(edit.isPublished())
                continue;
            // Confirm that the edit is writable
            if(!edit.isEditable()){
                MessageDialog.showWarning(bundle, "You_do_not_have_write", new Object[] {edit.getDescription()});
                continue;
            }
            // Add the edit
            publishedIds.addLast2(new Long(edit.getInternalID()));
            publishedEdits.addLast2(edit);
        }
        // With nothing to publish, the method returns without a lock call or any dialog.
        if(publishedIds.isEmpty())
            return;
        // Attempt to lock the edits
        final LinkedNodeList<Cost> editList = publishedEdits;
        WorkerThreadManager workerThread = new WorkerThreadManager(1000, editList, null, null){
            @Override
            public Object doWork(WorkerThreadManager manager){
                manager.setStatusMessage(bundle.getString("Locking_selected_cost_items_"));
                LinkedNodeList<Cost> costs = (LinkedNodeList<Cost>)this.getFirstParam();
                HashMap<Long, BasicCost> result = null;
                try{
                    // The lock call yields a map from internal ID to BasicCost. Only ExtException
                    // is caught here, and it leaves the result null, which the caller treats as a
                    // general error.
                    result = CostProcessor.lockCosts(Client.getConnection(), Client.getSessionData(), costs, CostGridDataModel.this.getSandbox());
                }catch(ExtException e){
                    result = null;
                    ErrorProcessing.report(e);
                }
                // An interrupted worker returns null, the same as a failed lock.
                if(Thread.interrupted())
                    return null;
                return result;
            }
        };
        workerThread.executeDefault();
        // If locking has failed, report it and abort.
        boolean errorOccurred = false;
        String errorMessage = "";
        HashMap<Long, BasicCost> lockedEdits = null;
        // Cancelled and failed locks get different messages, but both leave lockedEdits null, so
        // the per-item checks below are skipped.
        if(workerThread.isCancelled()){
            errorOccurred = true;
            errorMessage = bundle.getString("_br_The_publish_operation");
        }else{
            lockedEdits = (HashMap)workerThread.getResult();
            if(lockedEdits == null){
                errorOccurred = true;
                errorMessage = bundle.getString("_br_A_general_error_occurred");
            }
        }
        ExtIterator editListEnum = publishedEdits.extIterator();
        // Verify that all edits were successfully locked and are still current
        if(lockedEdits != null){
            editListEnum.rewind();
            while(editListEnum.hasNext()){
                Cost currentEdit = (Cost)editListEnum.next();
                // Each collected edit must be in the map, be locked by the current user and pass
                // the amount check. Each failed test appends its own line, so one item can add two
                // messages.
                BasicCost lockedEdit = (BasicCost)lockedEdits.get(new Long(currentEdit.getInternalId()));
                if(lockedEdit == null){
                    errorOccurred = true;
                    errorMessage += MessageFormat.format(bundle.getString("_n_Cost_Item_0_ID_1_"), new Object[] {currentEdit.getDescription(), currentEdit.getIdentifier()});
                    continue;
                }
                if(!lockedEdit.isLockedByCurrentUser()){
                    errorOccurred = true;
                    errorMessage += MessageFormat.format(bundle.getString("_n_Cost_Item_0_ID_1_1"), new Object[] {currentEdit.getDescription(), currentEdit.getIdentifier(), lockedEdit.getLockHoldingUserName()});
                }
                if(lockedEdit.getAmount() > currentEdit.groupId()){
                    errorOccurred = true;
                    errorMessage += MessageFormat.format(bundle.getString("_n_A_newer_version_of_Cost"), new Object[] {currentEdit.getDescription(), currentEdit.getIdentifier()});
                }
            }
        }
        // Phase 1: Publish the edits
        long currentPublishNumber = 0;
        try{
            try{
                if(errorOccurred){
                    // When item lines exist, a header goes in front of them; a cancelled or failed
                    // lock has none, so only the generic sentence is used. The refresh advice is
                    // appended in both cases.
                    if(errorMessage.length() > 0)
                        errorMessage = bundle.getString("The_following_errors_were") + errorMessage;
                    else
                        errorMessage += bundle.getString("Errors_were_encountered_during");
                    errorMessage += bundle.getString("_nPlease_refresh_PSNext_and");
                    ScrollableMsgDlg.showMessage(Client.getMainFrame(), errorMessage, bundle.getString("Publish_Errors"), 0);
                    // Do publish recovery
                    if(lockedEdits != null){
                        editListEnum.rewind();
                        while(editListEnum.hasNext()){
                            Cost currentEdit = (Cost)editListEnum.next();
                            BasicCost lockedEdit = (BasicCost)lockedEdits.get(new Long(currentEdit.getInternalId()));
                            if(lockedEdit == null || !lockedEdit.isLockedByCurrentUser())
                                continue;
                            lockedEdit.setDBstate(3);
                            lockedEdit.setInternalLock(0L);
                            new POSaver(lockedEdit).save();
                        }
                    }
                }else{
                    // Reserve the generation numbers needed for the publish
                    int updateGenNumMaxUsage = 2000 * editList.size();
                    // This branch runs only without errors, so the factor is always 2. For
                    // example, three edits reserve 2000 x 3 x 2 = 12000 numbers.
                    int genNumCount = updateGenNumMaxUsage * (errorOccurred ? 1 : 2);
                    currentPublishNumber = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), genNumCount, true);
                    // Publish each edit
                    editListEnum.rewind();
                    while(editListEnum.hasNext()){
                        Cost currentEdit = (Cost)editListEnum.next();
                        try{
                            // The count rises before the saves, so an item whose save throws still
                            // counts in the final dialog.
                            publishedCost++;
                            // Store the updates in a current/mature copy of the edit
                            Cost editedCost = (Cost)currentEdit.getOtherMe();
                            // An edit already linked to a copy overwrites that copy, which gets
                            // state 3 and version 0. Otherwise a new Cost is built from the edit
                            // with state 2 and registered with the sandbox.
                            if(editedCost != null){
                                editedCost.copyFrom(currentEdit);
                                editedCost.setDBstate(3);
                                editedCost.setVersion(0);
                            }else{
                                editedCost = new Cost(currentEdit, true);
                                editedCost.setDBstate(2);
                                getSandbox().registerCost(editedCost);
                            }
                            // The copy and the edit are saved under the same publish number; the
                            // edit is moved to state 3 before its save.
                            CostProcessor.saveCost(editedCost, currentPublishNumber);
                            // Update the edit
                            currentEdit.setDBstate(3);
                            CostProcessor.saveCost(currentEdit, currentPublishNumber);
                        }catch(Throwable e){
                            // A failure on one item is reported, and the loop continues with the
                            // next item.
                            ErrorProcessing.reportWithContext(e, "Error in CostOrganizer.publishSelected():");
                        }
                    }
                }
            }catch(Throwable e){
                ErrorProcessing.report(e);
            }
        }finally{
            try{
                // The reservation is released whatever happened, but only if one was obtained; an
                // error while releasing is ignored.
                if(currentPublishNumber > 0)
                    GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), currentPublishNumber, true);
            }catch(ExtException e){}
        }// finally
        // On the error path publishedCost is still 0, so after the refresh the dialog reports 0
        // items published.
        refreshAll();
        getSandbox().getDispatcher().dispatch(this, 17);
        getGrid().repaintVisibleRows();
        if(publishedCost == 1)
            MessageDialog.showInformation(bundle, "1_Cost_Item_successfully_published_", "dlgPublishedCostItems");
        else
            MessageDialog.showInformation(bundle, "_0_Cost_Items_successfully", new Object[] {new Integer(publishedCost)}, "dlgPublishedCostItems");
    }

    @Override
    public String getDataName(){
        // The current row must be a non-null Cost; its description fills the save prompt.
        return MessageFormat.format(bundle.getString("Save_changes_to_cost"), new Object[] {((Cost)getCurrentPO()).getDescription()});
    }
}
