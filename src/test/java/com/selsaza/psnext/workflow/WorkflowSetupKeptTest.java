package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.client.LoggedInClient;

import java.util.HashMap;

import org.junit.Test;

/**
 * Workflows made in System > Work Flows are kept on the server: the plugin's Save (the edit goes
 * on) and its Apply (the edit ends) write them, and a client started anew shows them again.
 */
public class WorkflowSetupKeptTest
{
    static LoggedInClient started;

    /** The one logged-in client of this test class (a server starts once per JVM). */
    static LoggedInClient admin() throws Exception
    {
        if (started == null)
            started = LoggedInClient.start("wfkept");
        return started;
    }

    @Test
    public void savedWorkflowsShowAfterRestart() throws Exception
    {
        LoggedInClient admin = admin();
        WorkFlowItem flow = new WorkFlowItem("Issue review", 17);
        WorkflowStatesTest.action(WorkflowStatesTest.state(flow, "Open"), WorkflowStatesTest.state(flow, "Closed"), "Close", 1);
        admin.sandbox.getWorkFlowItemList(17).insertSorted(flow);
        admin.sandbox.endWorkFlowsEdit(false);
        admin.sandbox.getWorkFlowItemList(17).insertSorted(new WorkFlowItem("Change request", 17));
        admin.sandbox.endWorkFlowsEdit(true);

        admin.exit();
        admin.logInAgain();
        assertNotNull(admin.sandbox.getWorkFlowItemList(17).getByName("Change request"));
        WorkFlowItem kept = (WorkFlowItem) admin.sandbox.getWorkFlowItemList(17).getByName("Issue review");
        assertEquals(2, kept.getNodes().size());
        assertEquals("Close", ((WorkFlowAction) ((WorkFlowNode) kept.getNodes().get(0)).getActions().get(0)).getName());
    }

    /**
     * A kept workflow whose states are joined as the draw panel joins them opens again in its
     * definition dialog: the dialog's copy links each state to the copied target states.
     */
    @Test
    public void keptWorkflowOpensForEditWithItsTransitions() throws Exception
    {
        LoggedInClient admin = admin();
        WorkFlowItem flow = new WorkFlowItem("Bug flow", 17);
        WorkFlowNode open = WorkflowStatesTest.state(flow, "Open");
        WorkFlowNode fixed = WorkflowStatesTest.state(flow, "Fixed");
        open.addLink(fixed);
        flow.setStartNode(open);
        admin.sandbox.getWorkFlowItemList(17).insertSorted(flow);
        admin.sandbox.endWorkFlowsEdit(true);

        admin.exit();
        admin.logInAgain();
        WorkFlowItem kept = (WorkFlowItem) admin.sandbox.getWorkFlowItemList(17).getByName("Bug flow");
        WorkFlowItem edited = (WorkFlowItem) kept.cloneWithMap(new HashMap());
        WorkFlowNode editedOpen = (WorkFlowNode) edited.getNodes().get(0);
        WorkFlowNode editedFixed = (WorkFlowNode) edited.getNodes().get(1);
        assertEquals(1, editedOpen.getLinks().size());
        assertSame(editedFixed, editedOpen.getLinks().get(0));
        assertSame(editedFixed, ((WorkFlowAction) editedOpen.getActions().get(0)).getNode());
        assertSame(editedOpen, edited.getStartNode());
    }
}
