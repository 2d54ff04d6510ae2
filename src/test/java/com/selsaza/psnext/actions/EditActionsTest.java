package com.selsaza.psnext.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.costmgr.CostCategoryGridDataModel;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.SchedulerFieldGrid;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.projectplanner.TaskGridDataModel;
import com.selsaza.psnext.reports.ReportGantt;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Undo and redo from the Edit menu (UndoAction, RedoAction): a task moved under another (one
 * undoable edit of the sandbox), undone and redone through the actions, whose text names the
 * edit. Edit > Clear on a planner grid empties the selected cell; Format > Auto-Fit Rows fits a row
 * dragged taller.
 */
public class EditActionsTest
{
    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void moveIsUndoneAndRedone() throws Throwable
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Task design = addTask(sandbox, project, "Design");
        Task build = addTask(sandbox, project, "Build");
        Task before = build.getParentTask();

        // Build moves under Design (an indent), one undoable edit of the sandbox
        sandbox.getUndoManager().beginEdit("Move_Tasks", 101);
        design.addChild(build);
        sandbox.getUndoManager().endEdit();
        assertSame(design, build.getParentTask());

        UndoAction undo = new UndoAction(sandbox);
        RedoAction redo = new RedoAction(sandbox);
        undo.applyEnabled(undo);
        assertTrue(undo.isEnabled());
        assertTrue(undo.getShortDescription(), undo.getShortDescription().endsWith("Move tasks"));
        undo.actionPerformed(new ActionEvent(this, 0, "undo"));
        assertSame(before, build.getParentTask());
        undo.applyEnabled(undo);
        assertFalse(undo.isEnabled());

        redo.applyEnabled(redo);
        assertTrue(redo.isEnabled());
        redo.actionPerformed(new ActionEvent(this, 0, "redo"));
        assertSame(design, build.getParentTask());
    }

    /**
     * A cell typed into the Gantt's grid ends its own undo step (FieldGridDataModel.setCellValue);
     * the grid's data-changed notice that follows ends no undo level, so an enclosing edit stays
     * open (with none open, no "Too many endUndos"). Needs a display (Xvfb).
     */
    @Test
    public void ganttsDataChangedNoticeEndsNoUndoLevel() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        // a Gantt as a report's Gantt block builds it
        ReportGantt block = new ReportGantt(sandbox);
        block.createPanel(new FieldIteratorProvider(sandbox));
        TaskGanttView gantt = block.ganttView;

        sandbox.getUndoManager().beginEdit("Move_Tasks", 101);
        gantt.dataModel.onDataChanged(new GridDataEvent(gantt, 0, 0));
        assertTrue(sandbox.getUndoManager().isSequenceActive());
        sandbox.getUndoManager().endEdit();
        assertFalse(sandbox.getUndoManager().isSequenceActive());
    }

    /** The grid takes drops, so this needs a display (Xvfb). */
    @Test
    public void clearEmptiesTheSelectedCell() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Task task = addTask(sandbox, project, "Design");

        SampleTask fields = sandbox.getSampleTask();
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(fields.idField, 100);
        columns.addColumnWithWidth(fields.nameField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        assertTrue(model.setCellValue("T-7", 0, 0));
        assertEquals("T-7", model.getCellValue(0, 0).toString());

        // the grid's own selection mode: a cell selected is that cell, not its row
        SchedulerFieldGrid grid = new SchedulerFieldGrid(sandbox, null, model, null, columns, true, true);
        grid.selectCell(0, 0);
        new SchedulerFieldGrid.ClearCommand(grid, grid).actionPerformed(new ActionEvent(grid, 0, "clear"));
        assertEquals("", model.getCellValue(0, 0).toString());
        assertEquals("Design", task.getName());
    }

    /**
     * The planner's Save first enters what is being typed in the grid's cell that has the focus
     * (Util.commitPendingEdits), so the typed name is part of the save.
     */
    @Test
    public void pendingEditsEnterTheCellBeingTyped() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Task task = addTask(sandbox, project, "Design");
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getSampleTask().nameField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        SchedulerFieldGrid grid = new SchedulerFieldGrid(sandbox, null, model, null, columns, true, true);
        assertTrue(grid.editCellAt(0, 0));
        grid.getCurrentEditor().setValue3("Build");
        final Component typing = grid.getTable().getComponent(0);
        KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager()
        {
            {
                setGlobalPermanentFocusOwner(typing);
            }
        });
        try {
            Util.commitPendingEdits();
        } finally {
            KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
        }
        assertFalse(grid.isEditing());
        assertEquals("Build", task.getName());
    }

    /** Format > Auto-Fit Rows gives a row dragged taller in the row header its content height again. */
    @Test
    public void autoFitRowsUndoesADraggedRowHeight() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        addTask(sandbox, project, "Design");
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getSampleTask().nameField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        SchedulerFieldGrid grid = new SchedulerFieldGrid(sandbox, null, model, null, columns, true, true);
        grid.setRowModel(new DefaultGridRowModel(grid));
        grid.setSize(600, 300);
        int fitted = grid.getRowHeight(0);

        Rectangle header = grid.getCellRect(0, -1);
        Grid.CellPane pane = grid.getCellPane();
        int y = header.y + header.height;
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, 2, y, 1, false, MouseEvent.BUTTON1));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, 2, y + 30, 0, false, MouseEvent.NOBUTTON));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0L, 0, 2, y + 30, 1, false, MouseEvent.BUTTON1));
        assertEquals(fitted + 30, grid.getRowHeight(0));

        assertTrue(grid.canAutoFitRows());
        grid.autoFitRows();
        assertEquals(fitted, grid.getRowHeight(0));
    }

    /** Format > Auto-Fit Rows gives a row the height its name wrapped in a narrow column needs. */
    @Test
    public void autoFitRowsGivesAWrappedNameItsLines() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        addTask(sandbox, project, "Pier foundation excavation and shoring");
        addTask(sandbox, project, "Deck");
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getSampleTask().nameField, 60);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        SchedulerFieldGrid grid = new SchedulerFieldGrid(sandbox, null, model, null, columns, true, true);
        grid.setRowModel(new DefaultGridRowModel(grid));
        grid.setSize(600, 300);
        grid.autoFitRows();
        assertTrue(grid.getRowHeight(0) >= 3 * grid.getRowHeight(1));
    }

    /**
     * A name wrapped in a narrow cell shows all its lines (the text renderer's word wrap gives
     * LineBreak.drawText the cell's alignment, not a line count), so the height Auto-Fit Rows
     * gives the row is filled.
     */
    @Test
    public void aWrappedNameShowsAllItsLines() throws Throwable
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Grid grid = new Grid();
        GridCellRendererInfo info = new GridCellRendererInfo(grid);
        info.setFont(new Font("Dialog", Font.PLAIN, 12));
        info.setForeground(Color.black);
        info.setBackground(Color.white);
        info.setAlignment(SwingConstants.LEFT);
        Component cell = new FieldGridTextRenderer().prepareRenderer(info, "Pier foundation excavation and shoring");
        cell.setSize(60, 1000);
        cell.doLayout();
        ((Container) cell).getComponent(0).doLayout();
        cell.setSize(60, cell.getPreferredSize().height);
        ((Container) cell).getComponent(0).setSize(60, cell.getHeight());
        ((Container) ((Container) cell).getComponent(0)).doLayout();
        BufferedImage image = new BufferedImage(60, cell.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 60, cell.getHeight());
        cell.paint(g);
        int bottom = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < 60; x++)
                if ((image.getRGB(x, y) & 0xff) < 128)
                    bottom = y;
        int line = cell.getFontMetrics(info.getFont()).getHeight();
        assertTrue(cell.getHeight() > 3 * line);
        assertTrue(bottom > cell.getHeight() - line - 2);
    }

    /**
     * Edit > Delete and Cut take the items of the selected rows (TaskGrid.confirmDelete and
     * deleteItems; the setup's categories alike): after Select All the blank entry row is among them,
     * and it gives no item and makes none.
     */
    @Test
    public void selectedBlankRowMakesNoItem()
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        CostCategoryGridDataModel categories = new CostCategoryGridDataModel(sandbox, new DefaultFieldGridColumnModel());
        assertFalse(categories.getProviders(new int[] { 0 }, true).hasNext());
        assertTrue(sandbox.getCostItemCategories().isEmpty());
    }

    /**
     * After a click on the tool bar's Undo button, Save still serves the view whose cell had the
     * focus (the grid's Save saves the undone row): the tool bar's focus is ignored by the actions.
     */
    @Test
    public void saveAfterTheUndoButtonServesTheViewInFocus()
    {
        StaticContainer.createExclusiveContainer();
        final JPanel view = new JPanel();
        JTextField cell = new JTextField() {
            @Override
            public boolean isDisplayable() { return true; }
        };
        view.add(cell);
        ExtJButton undoButton = new ExtJToolBar().addAction(new UndoAction(new Sandbox()));
        final boolean[] saved = { false };
        ExtAction save = new ExtAction("Save", "Save", null);
        save.addListener(new ExtActionListenerAdapter() {
            @Override
            public void actionPerformed(ActionEvent e) { saved[0] = true; }
            @Override
            public Container getContainer() { return view; }
        });
        for (Component owner : new Component[] { cell, undoButton })
            ExtAction.FocusTracker.getTracker().propertyChange(new PropertyChangeEvent(this, "permanentFocusOwner", null, owner));
        save.actionPerformed(new ActionEvent(undoButton, 0, "Save"));
        assertTrue(saved[0]);
    }

    /**
     * A click on the tool bar's Save closes the cell editor that had the focus (its value is
     * entered as the focus leaves it); Save still serves the view the editor lay in.
     */
    @Test
    public void saveServesTheViewWhoseCellEditorTheClickClosed()
    {
        StaticContainer.createExclusiveContainer();
        final JPanel view = new JPanel();
        JPanel cells = new JPanel() {
            @Override
            public boolean isDisplayable() { return true; }
        };
        view.add(cells);
        JTextField editor = new JTextField();
        cells.add(editor);
        final boolean[] saved = { false };
        ExtAction save = new ExtAction("Save", "Save", null);
        save.addListener(new ExtActionListenerAdapter() {
            @Override
            public void actionPerformed(ActionEvent e) { saved[0] = true; }
            @Override
            public Container getContainer() { return view; }
        });
        ExtJButton saveButton = new ExtJToolBar().addAction(save);
        ExtAction.FocusTracker.getTracker().propertyChange(new PropertyChangeEvent(this, "permanentFocusOwner", null, editor));
        cells.remove(editor);
        ExtAction.FocusTracker.getTracker().propertyChange(new PropertyChangeEvent(this, "permanentFocusOwner", null, saveButton));
        save.actionPerformed(new ActionEvent(saveButton, 0, "Save"));
        assertTrue(saved[0]);
    }

    /**
     * Ctrl+S saves: the Save items of the planner and of the Resources and Cost Items workspaces
     * carry the key their bundle texts give after '#', and show the text before it.
     */
    @Test
    public void saveMenuItemsAreBoundToCtrlS()
    {
        StaticContainer.createExclusiveContainer();
        ExtAction[] saves = { new com.selsaza.psnext.projectplanner.actions.SaveAction(new Sandbox(), 0),
                new ExtAction(com.selsaza.psnext.framework.OrganizedPOMgr.bundle, "Save", null, null) };
        for (ExtAction save : saves) {
            assertEquals(KeyStroke.getKeyStroke("ctrl S"), new ExtJMenuItem(save).getAccelerator());
            assertEquals("Save", save.getDisplayName());
            assertEquals("Save", save.getDisplayName5());
        }
    }

    /** File > Synchronize: the dialog's refresh button reads Refresh; F5, after '#' in its text, is its key. */
    @Test
    public void synchronizeRefreshReadsRefreshWithF5()
    {
        ExtAction refresh = new ExtAction(com.selsaza.psnext.projectplanner.SynchDialog.bundle, "_F5", "Refresh", null);
        assertEquals("Refresh", refresh.getDisplayName());
        assertEquals(KeyStroke.getKeyStroke("F5"), refresh.getValue(javax.swing.Action.ACCELERATOR_KEY));
    }

    static Task addTask(Sandbox sandbox, Project project, String name)
    {
        Task task = new Task(sandbox, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName(name);
        return task;
    }
}
