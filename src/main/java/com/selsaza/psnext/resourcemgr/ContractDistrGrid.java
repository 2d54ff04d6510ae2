/*
 * Shows a contract view's distribution grid, a scheduler field grid whose rows are backed by
 * resource requests and commitments from a ContractDistrGridDataModel. The data model passed in
 * must be of that type, because it is cast to it throughout. The grid forwards lock requests to
 * its GridLockListeners and grays cells whose slot lies outside the model's visible slot. It wraps
 * the editors of lockable providers in a LockerGridCellEditor. While attached to a display, it
 * registers zoom, scroll-into-view and clear commands with the action delegator and unregisters
 * them on detach. Clearing cells locks each commitment's request, moves the request to state 2 and
 * saves it, inside "Clear" transactions.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.SchedulerFieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridLockEvent;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.LockerGridCellEditor;
import com.selsaza.psnext.spreadsheet.LockerGridCellListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MouseWheelZoomer;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class ContractDistrGrid extends SchedulerFieldGrid implements FocusListener, LockerGridCellListener,
        MouseWheelZoomer.Zoomable {
    /**
     * Created on each addNotify and used by removeNotify to unregister the same commands; it stays
     * null while no delegator was given or the grid was never attached.
     */
    private ExtActionListenerList actionListeners;
    private ExtActionDelegator actionDelegator;

    /**
     * Same object as the grid's data model, kept with its concrete type so zoomIn and zoomOut can
     * call it directly.
     */
    public FieldGridDistrDataModel dataModel;
    /**
     * Handed to every command through getContainer and to the ClearCommand.
     */
    public Container container;
    
    /**
     * Receives every event sent by fireGridLock.
     */
    private LinkedNodeList gridLockListeners;

    /**
     * Creates the grid for the given data, row and column models.
     */
    public ContractDistrGrid(ExtActionDelegator ad, Container c,
                             FieldGridDistrDataModel gdm, GridRowModel rm, GridColumnModel cml) {
        super(Util.getSandbox(), ad, gdm, rm, cml, true, true);
                
        actionDelegator = ad;
        actionDelegator = ad;
        dataModel = gdm;
        container = c;
        gridLockListeners = new LinkedNodeList();
        
        // clearSelectedCells begins and ends its own "Clear" transactions.
        super.transactional = false;
        
        // Each time the grid panel gains focus, focusGained posts message 100 on the event bus.
        getGridPanel().addFocusListener(this);
        // Wheel zooming is routed back to this grid's zoomIn and zoomOut through the Zoomable
        // interface.
        getGridPanel().addMouseWheelListener(new MouseWheelZoomer(this) );

        // The cast throws ClassCastException unless gdm is a ContractDistrGridDataModel; the model
        // then hears selection changes and reports them to the contract data model.
        addGridSelectionListener( (ContractDistrGridDataModel) gdm );
    }
    
    /**
     * This grid keeps no renderer cache.
     */
    public GraphCellRendererCache getRendererCache() {
    	return null;
    }

    public void addGridLockListener( GridLockListener l) {
        gridLockListeners.append(l);
    }

    public void removeGridLockListener( GridLockListener l) {
        gridLockListeners.remove (l);
    }

   
    /**
     * Overridden to notify registered GridLockListeners.
     */
    @Override
    public void cellLockRequested( int row, int column) {
        // ContractDistrGridDataModel.onLockChanged reads the event's x as the row and its y as the
        // column.
        fireGridLock( new GridLockEvent( this, row, column));
    } 

    public void fireGridLock( GridLockEvent e) {
        // Fires GridLockEvent to all registered GridLockListeners.
        ExtListIterator licsi = gridLockListeners.nodeIterator();
        // The loop reads current() before next(), so the cursor must first be reset onto the first
        // node.
        licsi.reset();  
        while ( licsi.hasNext() ) {
            ((GridLockListener)licsi.current()).onLockChanged(e);
            licsi.next();
        }
    }

    /**
     * Overridden to register action listeners with the action delegator.
     */
    @Override
    public void addNotify() {
        // The base class is attached first; command registration follows.
        super.addNotify();

        // With no delegator no commands are registered, and removeNotify then has nothing to
        // unregister.
        if (actionDelegator != null) {
            actionListeners = new ExtActionListenerList();
            actionListeners.add(actionDelegator, ExtActionIDs.ZOOM_IN, new ZoomInCommand());
            actionListeners.add(actionDelegator, ExtActionIDs.ZOOM_OUT, new ZoomOutCommand());
            actionListeners.add(actionDelegator, ExtActionIDs.SCROLL_INTO_VIEW, new ScrollIntoViewCommand());
            // ClearCommand gets this grid and its container, and it ends up calling the overridden
            // clearSelectedCells.
            actionListeners.add(actionDelegator, ExtActionIDs.CLEAR, new SchedulerFieldGrid.ClearCommand(this, container));
        }	
    }
    
    /**
     * Overridden to unregister action listeners from the action delegator.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();

        // actionListeners is still null if the grid was detached without ever being attached with
        // a delegator.
        if (actionDelegator != null && actionListeners != null) {
            actionListeners.unregisterAll(actionDelegator);
        }
    }
    
    /**
     *	Base class for all Commands that act on the ContractDistrGrid.
     */
    class ContractDistrGridActionListener extends ExtActionListenerAdapter {
        /**
         *	Gets the grid to which this command applies.
         */
        @Override
        public Component getFocusComponent() {
            // Every command focuses the outer grid instance, not the listener object.
            return (ContractDistrGrid.this);
        }
        
        /**
         *	Gets container of grid to which this command applies.
         */
        @Override
        public Container getContainer() {
            return (container);
        }
    }
 
    @Override
    public void focusGained(FocusEvent e) {
         // The grid itself is passed as the client of the message.
         Util.getSandbox().getEventBus().sendMessage(this, 100);
    }
 
    @Override
    public void focusLost(FocusEvent e) {
    }        
    
    /**
     * From SchedulerFieldGrid.
     */
    @Override
    public void configureRendererWithValue( int row, int column, GridCellRendererInfo ce, Object value ) {
        super.configureRendererWithValue(row, column, ce, value);
        // No slot for the cell leaves the base rendering unchanged.
        Slot cellSlot = ((ContractDistrGridDataModel) getDataModel()).getSlot(row, column);
        if (cellSlot == null) {
            return;
        }
        Slot visibleSlot = ((ContractDistrGridDataModel) getDataModel()).getVisibleSlot();
        // Only a slot lying wholly outside the visible slot is grayed, and touching edges count as
        // outside; for visible [100, 200), a cell [50, 100) is grayed and a cell [150, 250) is
        // not.
        if ((cellSlot.getEnd() <= visibleSlot.getStart()) ||
                (cellSlot.getStart() >= visibleSlot.getEnd())) {
            ce.setBackground(Color.gray);
        }
    }

    @Override
    public GridCellEditor getCellEditor( int row, int column, Object data) {
        // From SchedulerFieldGrid
        GridCellEditor sge = super.getCellEditor( row, column, data);
        FieldDataProvider fdp = ((FieldGridDataModel) getDataModel()).getDataProvider( row, column, false);
        // Only providers that implement Locker get the locking wrapper; any other provider keeps
        // the base editor.
        if (fdp instanceof Locker) {
            // The grid is given as the wrapper's listener, which is how cellLockRequested reaches
            // fireGridLock.
            return new LockerGridCellEditor( sge, (Locker) fdp, this);
        }
        return sge;
    }

    /**
     * Overridden to update the record in the database.
     */
    @Override
    public boolean clearSelectedCells() {
        // stat becomes false as soon as any clear call fails, and stays false after later
        // successes.
        boolean stat = true;
        Rectangle rect;
        ResourceRequest lastRequest = null;
        
        // The first of possibly several "Clear" transactions; the transaction is ended and a new
        // one begun each time the row's request changes.
        getSandbox().getTransaction().begin("Clear", 40);
        for (ExtIterator i = getSelectionRectangles(true); i.hasNext() ; ) {
            rect = (Rectangle) i.next();
            
            FieldDataProvider fdp;
            ResourceCommitment rc;
            
            // Walks the rectangle's rows from rect.y to rect.y + rect.height - 1, taking each
            // row's provider from the rectangle's left column rect.x.
            for (int currCol = 0; currCol < rect.height; currCol++) {
                fdp = ((ContractDistrGridDataModel) getDataModel()).getDataProvider(rect.y+currCol, rect.x, false);
                if (fdp != null) {
                    // Save the previous request when the request changes
                    if (fdp instanceof ResourceRequest) {
                        // The previous request is saved only when a row of a different request is
                        // reached; for rows of commitments A, A, B, request A is saved once, when
                        // the B row is met.
                        if (lastRequest != null && lastRequest != (ResourceRequest) fdp) {
                            try {
                                // Retries for as long as the save returns false, waiting between
                                // attempts.
                                while (ResourceProcessor.saveResourceRequestWithRetry(lastRequest, true) == false) {
                                    Client.waitBeforeRetry();
                                }
                                getSandbox().getTransaction().end();
                                ((ContractDistrGridDataModel) getDataModel()).getContractView().getContractDataModel().onPOSelectionChanged((ResourceRequest) fdp);
                                getSandbox().getTransaction().begin("Clear", 40);
                            } catch (ExtException ee) {
                                ErrorProcessing.report(ee);
                            }
                        }
                        // Rows of a request itself are only recorded for saving; their cells are
                        // not cleared.
                        lastRequest = (ResourceRequest) fdp;

                    } else if (fdp instanceof ResourceCommitment) {
                        rc = (ResourceCommitment) fdp;
                        ResourceRequest request = rc.getRequest();
                        
                        // Save the previous request when the request changes
                        if (lastRequest != null && lastRequest != request) {
                            try {
                                while (ResourceProcessor.saveResourceRequestWithRetry(lastRequest, true) == false) {
                                    Client.waitBeforeRetry();
                                }
                                getSandbox().getTransaction().end();
                                ((ContractDistrGridDataModel) getDataModel()).getContractView().getContractDataModel().onPOSelectionChanged((ResourceRequest) request);
                                getSandbox().getTransaction().begin("Clear", 40);
                            } catch (ExtException ee) {
                                ErrorProcessing.report(ee);
                            }
                        }
                        lastRequest = request;
                        
                        // Lock the request
                        boolean lockSuccess = Locker.Helper.tryLock(request, true);
                        if (!lockSuccess) {
                            // The "Clear" transaction is ended before returning, and rows that
                            // were not yet processed stay uncleared.
                            getSandbox().getTransaction().end();
                            // Requests saved before this point stay saved; the last request
                            // touched is not saved on this path.
                            return(false);
                        }
                        
                        // Move the request to state 2 if it is not there yet.
                        if (request.getState() != 2) {
                            request.setState(2);
                            try {
                                while (ResourceProcessor.saveResourceRequestWithRetry(request, false) == false) {
                                    Client.waitBeforeRetry();
                                }
                            } catch (ExtException e) {
                                ErrorProcessing.report(e);
                            }
                        }

                        // Clears every column of the row across the rectangle's width, starting at
                        // rect.x.
                        for (int i2 = 0; i2 < rect.width; i2++) {
                            stat &= getDataModel().clear(rect.y + currCol, rect.x + i2);
                        }
                        
                        // The request is marked with DB state 3, and message 40 is sent once per
                        // cleared row; the model's onMessage invalidates on 40.
                        request.setDBstate(3);
                        Util.getSandbox().getEventBus().sendMessage(this, 40);
                    }
                }            
            }
        }
        // The last request touched is saved here, like the earlier ones saved when the
        // request changed.
        if (lastRequest != null) {
            try {
                while (ResourceProcessor.saveResourceRequestWithRetry(lastRequest, true) == false) {
                    Client.waitBeforeRetry();
                }
            } catch (ExtException ee) {
                ErrorProcessing.report(ee);
            }
        }
        // Ends whichever "Clear" transaction is open at the end.
        getSandbox().getTransaction().end();
        return (stat);
    }
    
    @Override
    public void zoomIn() {
        // Repaint and message 39 happen only when the model reports that its scale changed.
        if (dataModel.zoomIn()) {
            repaint();
            Util.getSandbox().getEventBus().sendMessage(this, 39);
        }
    }
    
    @Override
    public void zoomOut() {
        if (dataModel.zoomOut()) {
            repaint();
            Util.getSandbox().getEventBus().sendMessage(this, 39);
        }
    }
    
    /**
     * Bound to ZOOM_IN in addNotify.
     */
    class ZoomInCommand extends ContractDistrGridActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            zoomIn();
        }
    }
    
    /**
     * Bound to ZOOM_OUT in addNotify.
     */
    class ZoomOutCommand extends ContractDistrGridActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            zoomOut();
        }
    }
    
    /**
     * Scrolls so that the selected row's active slot is in view, or else the current request's
     * start date.
     */
    class ScrollIntoViewCommand extends ContractDistrGridActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            int row = getSelectedRow();
            // A negative row means nothing is selected, and the command does nothing.
            if (row >= 0) {
                // A running edit is ended before the view moves.
                stopEditing();
                int col = getSelectedColumn();
                FieldDataProvider currentProvider = ((ContractDistrGridDataModel) getDataModel()).getDataProvider(row, col, false);
                if (currentProvider != null) {
                    // Look for the selected slot
                    Field selectedField = ((ContractDistrGridDataModel) getDataModel()).getField(row, col, currentProvider);
                    if (selectedField != null) {
                        // The iterator and the operator are taken at column 0 for the selected
                        // field, whatever column is selected.
                        ExtIterator iter = ((ContractDistrGridDataModel) getDataModel()).getIterator(row, 0,
                                selectedField, currentProvider);
                        FieldDataOperator fdo = ((ContractDistrGridDataModel) getDataModel()).getOperator(row, 0, selectedField, currentProvider);
                        Slot activeSlot = selectedField.computeSlot(Util.getSandbox(), currentProvider, iter, fdo);
                        if (activeSlot != null) {
                            // Scrolls to the column whose slot holds the start of the active slot.
                            scrollToColumn(((ContractDistrGridDataModel) getDataModel()).findSlot(activeSlot.getStart()));
                            repaint();
                            return;
                        }
                    }
                }
                
                // Didn't find an active slot in the current row, so use the start date.
                long startDate = -1;
                // The sandbox's current object is cast to ResourceRequest; when there is none, or
                // its start date is negative, the view is left where it is.
                ResourceRequest request = (ResourceRequest) Util.getSandbox().getCurrentObject(20, 1L);
                if (request != null) {
                    startDate = request.getStartDate();
                }
                if (startDate >= 0) {
                    scrollToColumn(((ContractDistrGridDataModel) getDataModel()).findSlot(startDate));
                    repaint();
                }
            }
        }
    }
}
