/*
 * Builds a project holding one task in a fresh exclusive container with access control off, shows
 * the task's name and duration through a TaskGridDataModel, and writes both cells back through
 * setCellValue. After each test, tearDown clears the container and turns access control back on,
 * whether the test passed or not.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import org.junit.After;
import org.junit.Test;

/**
 * A task grid's cells shown and edited through its data model (FieldGridDataModel.getCellValue /
 * setCellValue), as the task views' grids do: the typed text reaches the field's putData.
 */
public class GridCellEditTest
{
    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void editedCellsReachTheTask() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        final Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Task task = new Task(sandbox, project);
        // The task goes in before the project's anchor task; initInserted and the setters run only
        // after insertBefore reports success.
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName("A");
        task.setDuration(86400000L);

        SampleTask fields = sandbox.getSampleTask();
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(fields.nameField, 100);
        columns.addColumnWithWidth(fields.durationField, 100);
        // The anonymous subclass feeds the model from this project's task iterator, and
        // refresh(true) loads the rows before any cell is read.
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);

        assertEquals("A", model.getCellValue(0, 0).toString());
        // The shown duration is in the grid's own unit, so the 86400000 stored above reads as
        // 3.00Day; the assertions pin both the stored number and its text.
        assertEquals("3.00Day", model.getCellValue(0, 1).toString());
        assertTrue(model.isCellEditable(0, 0));

        assertTrue(model.setCellValue("Renamed", 0, 0));
        assertTrue(model.setCellValue("9Day", 0, 1));
        assertEquals("Renamed", task.getName());
        // Writing "9Day" stores 3 * 86400000, the inverse of the display seen above, and the cell
        // then reads back as 9.00Day.
        assertEquals(3 * 86400000L, task.getDuration());
        assertEquals("Renamed", model.getCellValue(0, 0).toString());
        assertEquals("9.00Day", model.getCellValue(0, 1).toString());
    }
}
