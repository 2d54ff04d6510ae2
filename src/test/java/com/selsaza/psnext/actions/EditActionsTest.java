package com.selsaza.psnext.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

/**
 * Undo and redo from the Edit menu (UndoAction, RedoAction): a task moved under another (one
 * undoable edit of the sandbox), undone and redone through the actions, whose text names the
 * edit.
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

    static Task addTask(Sandbox sandbox, Project project, String name)
    {
        Task task = new Task(sandbox, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName(name);
        return task;
    }
}
