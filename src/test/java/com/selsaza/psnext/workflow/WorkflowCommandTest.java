package com.selsaza.psnext.workflow;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import unnamed.WorkflowActionEvent;

/**
 * A workflow action's command path without a window: an action whose command list holds a "set
 * field values" command after its object-save marker; the after-save event (37) picks that
 * command and the sandbox's command executor runs it on the task (as WorkFlowInfoProvider's
 * Utilities hand their events to it).
 */
public class WorkflowCommandTest
{
    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void setFieldValuesCommandRuns() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        Sandbox sandbox = new Sandbox();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Task task = new Task(sandbox, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName("Review");

        // the command: copy the task's name into its id
        SampleTask st = sandbox.getSampleTask();
        FieldUpdater updater = new FieldUpdater();
        updater.targetField = st.idField;
        updater.sourceField = st.nameField;
        List<FieldUpdater> updaters = new ArrayList<FieldUpdater>();
        updaters.add(updater);
        WFActionCmdInfo.MyFieldUpdaterItem item = new WFActionCmdInfo.MyFieldUpdaterItem();
        item.setUpdaters(updaters);
        WorkFlowAction action = new WorkFlowAction();
        action.getCommandList().add(new WFActionCmdInfo(2, item, null));
        assertNotEquals("Review", st.idField.getData(sandbox, task, null).toString());

        // before the state change (36) nothing is picked: the command stands after the save marker
        assertTrue(new WorkflowActionEvent(36, sandbox, task, action, 0L).getCommands().isEmpty());
        WorkflowActionEvent event = new WorkflowActionEvent(37, sandbox, task, action, 0L);
        assertEquals(1, event.getCommands().size());
        sandbox.getCommandExecutor().handle(event);
        assertEquals("Review", st.idField.getData(sandbox, task, null).toString());
    }
}
