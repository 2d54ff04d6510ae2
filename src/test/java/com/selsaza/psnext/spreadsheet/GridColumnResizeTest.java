/*
 * Resizes the columns of a task grid that has two 100-pixel columns over an empty project by
 * sending a press, a drag and a release straight to the grid's cell pane at header height. The
 * first drag starts on the name column's right border and must widen that column alone by the 40
 * pixels dragged. A drag that starts inside the header changes nothing. After
 * setColumnResizingAllowed(false), a border drag leaves the duration column at 100.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.TaskGridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

/**
 * A grid column resized by dragging the right border of its header, as in the task grids; a drag
 * inside the header, or with column resizing turned off, leaves the widths as they are.
 */
public class GridColumnResizeTest
{
    /**
     * Runs after each test, whether it passed or not, so the exclusive container and disabled
     * access control do not leak into later tests.
     */
    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    /**
     * Dispatches the three events synchronously at y = 2, inside the column header row, so no
     * event queue or display is needed; the press and drag carry the held-button mask and the
     * release carries none.
     */
    static void drag(Grid grid, int fromX, int toX)
    {
        Grid.CellPane pane = grid.getCellPane();
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, fromX, 2, 1, false, MouseEvent.BUTTON1));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, toX, 2, 0, false, MouseEvent.NOBUTTON));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0L, 0, toX, 2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void headerBorderDragResizesTheColumn() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        SampleTask fields = sandbox.getSampleTask();
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(fields.nameField, 100);
        columns.addColumnWithWidth(fields.durationField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        // setSize gives the grid 600 by 300 pixels so getCellRect has real header bounds to
        // return.
        Grid grid = new Grid(model, null, columns);
        grid.setRowModel(new DefaultGridRowModel(grid));
        grid.setSize(600, 300);

        // Row -1 addresses the column header; dragging from x + width to x + width + 40 should
        // take column 0 from name.width to name.width + 40 and leave column 1 at 100.
        Rectangle name = grid.getCellRect(-1, 0);
        drag(grid, name.x + name.width, name.x + name.width + 40);
        assertEquals(name.width + 40, grid.getColumnWidth(0));
        assertEquals(100, grid.getColumnWidth(1));

        // inside the header: no resize
        drag(grid, name.x + 20, name.x + 80);
        // Still the width from the first drag, since a press 20 pixels inside the header is not on
        // a border.
        assertEquals(name.width + 40, grid.getColumnWidth(0));

        grid.setColumnResizingAllowed(false);
        Rectangle duration = grid.getCellRect(-1, 1);
        drag(grid, duration.x + duration.width, duration.x + duration.width + 30);
        assertEquals(100, grid.getColumnWidth(1));
    }
}
