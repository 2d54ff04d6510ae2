package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsaza.psnext.client.LoggedInClient;

import org.junit.Test;

/**
 * Workflows made in System > Work Flows are kept on the server: the plugin's Save (the edit goes
 * on) and its Apply (the edit ends) write them, and a client started anew shows them again.
 */
public class WorkflowSetupKeptTest
{
    @Test
    public void savedWorkflowsShowAfterRestart() throws Exception
    {
        LoggedInClient admin = LoggedInClient.start("wfkept");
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
}
