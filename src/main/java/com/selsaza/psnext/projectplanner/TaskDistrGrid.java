/*
 * Shows a distribution grid over a FieldGridDistrDataModel and ties it into the sandbox by
 * broadcasting focus, selection and zoom changes as messages. Clicking a cell resolves it to a
 * project and task, which become the current ones for this grid's context. Zoom comes from the
 * mouse wheel through MouseWheelZoomer or from the delegator's zoom actions. Those actions are
 * registered when the grid joins a component hierarchy and dropped when it leaves.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.MouseWheelZoomer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class TaskDistrGrid extends SchedulerFieldGrid implements FocusListener, GridSelectionListener, MouseWheelZoomer.Zoomable
{
    private ExtActionListenerList actionListeners;
    public FieldGridDistrDataModel distrDataModel;
    public Container parentContainer;
    public Sandbox sandbox;
    private ExtActionDelegator actionDelegator;
    /**
     * Identifies the sandbox's current-project slot that this grid reads and sets.
     */
    private long contextId;

    public TaskDistrGrid(Sandbox sandbox, ExtActionDelegator actionDelegator, Container parentWindow, FieldGridDistrDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel, long contextId)
    {
        super(sandbox, actionDelegator, dataModel, rowModel, columnModel, true, true);

        this.sandbox = sandbox;
        this.actionDelegator = actionDelegator;
        this.distrDataModel = dataModel;
        this.parentContainer = parentWindow;
        this.contextId = contextId;
        
        // add focus listener
        this.getGridComponent().addFocusListener(this);
        
        // Add the mouse wheel zoomer
        this.getGridComponent().addMouseWheelListener(new MouseWheelZoomer(this));

        // add selection listener
        addSelectionListener((GridSelectionListener) this);
    }

    @Override
    public void addNotify()
    {
        // Commands are registered here rather than in the constructor, so they exist only while
        // the grid is part of a shown component tree; removeNotify undoes this.
        super.addNotify();
        if (this.actionDelegator != null)
        {
            this.actionListeners = new ExtActionListenerList();
            this.actionListeners.add(this.actionDelegator, ExtActionIDs.ZOOM_IN, new ZoomInCommand());
            this.actionListeners.add(this.actionDelegator, ExtActionIDs.ZOOM_OUT, new ZoomOutCommand());
            // The clear command receives the parent container as well as this grid.
            this.actionListeners.add(this.actionDelegator, ExtActionIDs.CLEAR, new SchedulerFieldGrid.ClearCommand(this, this.parentContainer));
        }
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        // The list is null when the delegator was null at addNotify time, or when addNotify never
        // ran.
        if (this.actionDelegator != null && this.actionListeners != null)
            this.actionListeners.unregisterAll(this.actionDelegator);
    }

    /**
     * Every focus gain broadcasts message 100 with this grid as the source; losing focus sends
     * nothing.
     */
    @Override
    public void focusGained(FocusEvent e)
    {
        // broadcast focus change
        this.sandbox.getMessenger().broadcast(this, 100);
    }

    @Override
    public void focusLost(FocusEvent e)
    {
    }

    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel gridDataModel, int row, int col)
    {
        // Returns no popup menu for any cell.
        return null;
    }

    @Override
    public void onSelectionChanged(GridSelectionEvent e)
    {
        // Only selection events of type 1 are handled; all others are ignored.
        if (e.type == 1)
        {
            FieldDataProvider fdp = this.distrDataModel.getProvider(e.row, e.column, false);
            if (fdp != null)
            {
                Project selectedProj = null;
                Task selectedTask = null;
                // Tasks and assignments both resolve to a task and its project. A project cell
                // leaves the task null, and any other provider leaves both null, so nothing
                // happens.
                if (fdp instanceof Project)
                    selectedProj = (Project) fdp;
                else if (fdp instanceof Task)
                {
                    selectedTask = (Task) fdp;
                    selectedProj = selectedTask.getProject();
                }
                else if (fdp instanceof Assignment)
                {
                    selectedTask = ((Assignment) fdp).getTask();
                    selectedProj = selectedTask.getProject();
                }

                // A project change takes priority: it sets the project and current object 2 (null
                // when a project cell was clicked) and broadcasts 107. Only when the project is
                // unchanged is a different task set on its own, with message 105. For example,
                // another task of the current project yields 105, while a task of another project
                // yields 107.
                if (selectedProj != null && selectedProj != this.sandbox.getCurrentProject(this.contextId))
                {
                    this.sandbox.setCurrentProject(this.contextId, selectedProj);
                    this.sandbox.setCurrentObject(2, selectedTask);
                    this.sandbox.getMessenger().broadcast(this, 107);
                }
                else if (selectedTask != null && selectedTask != this.sandbox.getCurrentObject(2L))
                {
                    this.sandbox.setCurrentObject(2, selectedTask);
                    this.sandbox.getMessenger().broadcast(this, 105);
                }
            }
        }
    }

    /**
     * Zooms in in the grid.
     */
    @Override
    public void zoomIn()
    {
        // The model's boolean result gates the redraw: when it returns false, nothing is repainted
        // or broadcast.
        if (this.distrDataModel.zoomIn())
        {
            this.repaint();
            this.sandbox.getMessenger().broadcast(this, 131);
        }
    }
    
    /**
     * Zooms out in the grid.
     */
    @Override
    public void zoomOut()
    {
        // Mirrors zoomIn in the opposite direction, with the same gating and the same message 131.
        if (this.distrDataModel.zoomOut())
        {
            this.repaint();
            this.sandbox.getMessenger().broadcast(this, 131);
        }
    }
    
    // commands
    class TaskDistrGridActionListener extends ExtActionListenerAdapter
    {
        /**
         * Commands report this grid as their focus component and the parent container as their
         * container.
         */
        @Override
        public Component getFocusComponent()
        {
            return TaskDistrGrid.this;
        }

        @Override
        public Container getContainer()
        {
            return TaskDistrGrid.this.parentContainer;
        }
    }

    class ZoomInCommand extends TaskDistrGridActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoomIn();
        }
    }

    class ZoomOutCommand extends TaskDistrGridActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoomOut();
        }
    }

}
