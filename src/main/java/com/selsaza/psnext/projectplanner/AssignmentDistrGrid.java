/*
 * Spreadsheet grid for assignment distribution data that connects zoom, clear and focus events to
 * the planner framework. The constructor adds a focus listener and mouse-wheel zooming to the cell
 * pane. addNotify registers the action listeners when the grid joins a displayed hierarchy, and
 * removeNotify unregisters them when it leaves. Zoom requests from the wheel and from the zoom
 * actions both end in zoomIn or zoomOut. These ask the distribution data model to change scale
 * and, only when it did, repaint and send an update through the sandbox.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.MouseWheelZoomer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class AssignmentDistrGrid extends SchedulerFieldGrid implements FocusListener, MouseWheelZoomer.Zoomable {
    /**
     * Holds the listeners registered by the latest addNotify. It stays null before then and
     * whenever no delegator was supplied, which is why removeNotify checks it before
     * unregistering.
     */
    private ExtActionListenerList listenerList;
    public FieldGridDistrDataModel dataModel;
    public Container container;
    public Sandbox sandbox;
    private ExtActionDelegator actionDelegator;

    public AssignmentDistrGrid(Sandbox sandbox, ExtActionDelegator actionDelegator, Container container, FieldGridDistrDataModel dataModel, GridRowModel rowModel, DistrGridColumnModel distrGridColumnModel) {
        super(sandbox, actionDelegator, dataModel, rowModel, distrGridColumnModel, true, true);
        setGridName("gridAssignmentDistr");
        this.dataModel = dataModel;
        this.container = container;
        this.sandbox = sandbox;
        this.actionDelegator = actionDelegator;
        setLeftColumn(2);
        setShowHorizontalGridLines(distrGridColumnModel.isShowHorizontalGridLines());
        setShowVerticalGridLines(distrGridColumnModel.isShowVerticalGridLines());
        // The listener is on the cell pane rather than the grid itself, so focusGained runs when
        // the cells receive focus.
        getCellPane().addFocusListener(this);
        // Wheel events over the cells reach this grid's zoomIn and zoomOut through the Zoomable
        // interface.
        getCellPane().addMouseWheelListener(new MouseWheelZoomer(this));
    }

    // Registers the zoom and clear actions.
    @Override
    public void addNotify() {
        super.addNotify();
        if (this.actionDelegator != null) {
            // Each attach builds a new list, so every addNotify/removeNotify pair registers and
            // unregisters its own set of three listeners.
            listenerList = new ExtActionListenerList();
            // Actions:
            listenerList.add(this.actionDelegator, ExtActionIDs.ZOOM_IN, new ZoomInCommand());
            listenerList.add(this.actionDelegator, ExtActionIDs.ZOOM_OUT, new ZoomOutCommand());
            // Delete is handled by a clear command that is given this grid and its container.
            listenerList.add(this.actionDelegator, ExtActionIDs.DELETE, new ClearCommand(this, container));
        }
    }

    // Unregisters the actions registered in addNotify.
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (this.actionDelegator != null && listenerList != null) {
            listenerList.unregisterAll(this.actionDelegator);
        }

    }

    /**
     * Base class for the zoom commands: it gives the action framework this grid as the focus
     * component and the constructor's container as the container.
     */
    class AssignmentDistrGridActionListener extends ExtActionListenerAdapter {
        public AssignmentDistrGridActionListener() {}

        @Override
        public Component getFocusComponent() {
            return AssignmentDistrGrid.this;
        }
        @Override
        public Container getContainer() {
            return AssignmentDistrGrid.this.container;
        }
    }

    class ZoomInCommand extends AssignmentDistrGridActionListener {
        public ZoomInCommand() {}

        /**
         * Invoked when an action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            AssignmentDistrGrid.this.zoomIn();
        }
    }

    class ZoomOutCommand extends AssignmentDistrGridActionListener {
        public ZoomOutCommand() {}

        /**
         * Invoked when an action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            AssignmentDistrGrid.this.zoomOut();
        }
    }

    @Override
    public void zoomIn() {
        // The data model reports whether the zoom level changed; when it returns false, nothing is
        // repainted or announced.
        if (dataModel.zoomIn()) {
            repaint();
            sandbox.getUpdateNotifier().fireUpdate(this, 134);
        }
    }

    @Override
    public void zoomOut() {
        if (dataModel.zoomOut()) {
            repaint();
            sandbox.getUpdateNotifier().fireUpdate(this, 134);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Focus arriving on the cells sends an update with this grid as the source.
        sandbox.getUpdateNotifier().fireUpdate(this, 100);
    }
    @Override
    public void focusLost(FocusEvent e) {
    }
	
	// No popup menu on this grid.
	@Override
	public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int rowIndex, int columnIndex) {
		return null;
	}
}
