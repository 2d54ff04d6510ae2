package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;

import org.junit.Test;

/**
 * On a server (no client in its process), as My Work's overview reads the open workflow issues,
 * an item's state is checked against its flow with the session of the server's sandbox.
 */
public class WorkflowServerStateTest
{
    @Test
    public void aStateIsCheckedInAServerSandbox()
    {
        StaticContainer.createExclusiveContainer();
        Sandbox server = new Sandbox();
        server.sessionData = new SessionData(1L, 1);
        WorkFlowItem flow = new WorkFlowItem("Bug Flow", 17);
        WorkFlowNode open = WorkflowStatesTest.state(flow, "Open");
        flow.setStartNode(open);
        WorkFlowState item = new WorkFlowState(flow, 2L);
        assertTrue(item.ensureValidState(server, flow));
        assertEquals(open.getStateId(), item.getLatestNodeId());
    }

    /** A state without history (WorkFlowState()) checked against its flow: it starts at the flow's start state */
    @Test
    public void aStateWithoutHistoryStartsAtTheStartState()
    {
        StaticContainer.createExclusiveContainer();
        Sandbox server = new Sandbox();
        server.sessionData = new SessionData(1L, 1);
        WorkFlowItem flow = new WorkFlowItem("Bug Flow", 17);
        WorkFlowNode open = WorkflowStatesTest.state(flow, "Open");
        flow.setStartNode(open);
        WorkFlowState item = new WorkFlowState();
        assertTrue(item.ensureValidState(server, flow));
        assertEquals(open.getStateId(), item.getLatestNodeId());
        assertEquals(4, item.getLatestState().getType());
    }
}
