package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A workflow as its definition dialog draws it (states joined by actions, WFDrawPanel's nodes and
 * arrows), an item put under it at its start state, and moved through it by the actions of its
 * responsible people (the administrator logged in): an action taken by fewer people than it asks
 * for leaves the item where it is.
 */
public class WorkflowStatesTest
{
    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("workflow");
        sandbox = admin.sandbox;
        // as the client's frame starts it: locks are taken for the logged-in session
        Util.setClientMode(true);
    }

    static WorkFlowNode state(WorkFlowItem flow, String name)
    {
        WorkFlowNode node = new WorkFlowNode(name, 10, 10, flow.nextId(), flow.getNodes().size());
        flow.getNodes().add(node);
        return node;
    }

    /** An action from one state to another, taken once by the given number of people. */
    static WorkFlowAction action(WorkFlowNode from, WorkFlowNode to, String name, int people)
    {
        WorkFlowAction action = new WorkFlowAction(to, from.allocateActionId());
        action.setName(name);
        action.setAssigneeType(people);
        from.getActions().add(action);
        from.setTerminal(false);
        return action;
    }

    @Test
    public void itemMovesThroughTheStates() throws Exception
    {
        WorkFlowItem flow = new WorkFlowItem("Document review", 2);
        WorkFlowNode draft = state(flow, "Draft");
        WorkFlowNode review = state(flow, "Review");
        WorkFlowNode approved = state(flow, "Approved");
        flow.setStartNode(draft);
        WorkFlowAction submit = action(draft, review, "Submit", 1);
        WorkFlowAction approve = action(review, approved, "Approve", 2);
        WorkFlowAction rework = action(review, draft, "Rework", 1);

        // attached to a record of a view whose work flows hold it
        flow.setInternalId(1L);
        ViewFieldDataProvider record = new ViewFieldDataProvider();
        record.providerId = 22;
        sandbox.getWorkFlowItems(22).add(flow);
        record.setWorkFlow(flow, -1L);
        assertEquals(flow, record.getItem(sandbox));
        assertEquals(draft, record.getNode(sandbox));
        WorkFlowState item = record.getState(sandbox);
        assertTrue(item.advance(11L, submit.getActionIndex(), submit, flow, null, null, 0L));
        assertEquals(review.getStateId(), item.getLatestNodeId());
        // sent back once, then submitted again
        assertTrue(item.advance(12L, rework.getActionIndex(), rework, flow, null, null, 0L));
        assertEquals(draft.getStateId(), item.getLatestNodeId());
        assertTrue(item.advance(11L, submit.getActionIndex(), submit, flow, null, null, 0L));

        // the approval asks for two people: one is not enough
        assertFalse(item.advance(12L, approve.getActionIndex(), approve, flow, null, null, 0L));
        assertEquals(review.getStateId(), item.getLatestNodeId());
        assertTrue(item.advance(13L, approve.getActionIndex(), approve, flow, null, null, 0L));
        assertEquals(approved, record.getNode(sandbox));
        assertTrue(approved.isTerminal());
        assertEquals("Approved", item.getLatestState().getStateName());
        assertEquals("Review", item.getPreviousState().getStateName());
        assertEquals(5, item.getHistory().size());
    }

    /** The conditions grid's save on an action that had no conditions yet (its first save). */
    @Test
    public void conditionsGivenToANewActionAreKept() throws Exception
    {
        WorkFlowItem flow = new WorkFlowItem("Change flow", 2);
        WorkFlowAction approve = action(state(flow, "Draft"), state(flow, "Approved"), "Approve", 1);
        WFActionCondition owned = new WFActionCondition(null, "The change needs an owner");
        approve.setConditions(new ArrayList<WFActionCondition>(Arrays.asList(owned)));
        assertEquals(Arrays.asList(owned), approve.getConditions());
    }

    /** The same person takes an action again under another name (WorkFlowNodeState.recordAction), then Undo: the first name is back */
    @Test
    public void undoingARepeatedActionBringsBackItsName() throws Exception
    {
        WorkFlowState.WorkFlowNodeState draft = new WorkFlowState.WorkFlowNodeState(1L, 1L, "Draft", null, 1, 11L);
        draft.recordAction(11L, 0, "Submit");
        sandbox.getUndoManager().startUndo("Edit_StateChange_Block");
        draft.recordAction(11L, 1, "Rework");
        sandbox.getUndoManager().endUndo();
        sandbox.getUndoManager().undo();
        assertEquals(0, draft.findAction(11L).getActionType());
        assertEquals("Submit", draft.findAction(11L).getDetail());
    }

    /** A record at the start state of a one-state flow, as the Work Flow History column reads it */
    static ViewFieldDataProvider recordAtStart()
    {
        WorkFlowItem flow = new WorkFlowItem("Old review", 2);
        flow.setStartNode(state(flow, "Draft"));
        flow.setInternalId(2L);
        ViewFieldDataProvider record = new ViewFieldDataProvider();
        record.providerId = 22;
        sandbox.getWorkFlowItems(22).add(flow);
        record.setWorkFlow(flow, -1L);
        return record;
    }

    /** The history text (the column's dialog) of an item whose last state came from an old stream, without a date */
    @Test
    public void theHistoryTextPassesAStateWithoutADate() throws Exception
    {
        ViewFieldDataProvider record = recordAtStart();
        WorkFlowHistoryField history = new WorkFlowHistoryField(sandbox, 1, 1);
        String created = history.fetchData(sandbox, record, null).toString();
        record.getState(sandbox).getHistory().add(new WorkFlowState.WorkFlowNodeState());
        assertEquals(created, history.fetchData(sandbox, record, null).toString());
    }

    /** The history range of that item ends at its last dated state */
    @Test
    public void theHistoryRangeEndsAtTheLastDatedState() throws Exception
    {
        ViewFieldDataProvider record = recordAtStart();
        WorkFlowState item = record.getState(sandbox);
        item.getHistory().add(new WorkFlowState.WorkFlowNodeState());
        long start = ((WorkFlowState.WorkFlowNodeState) item.getHistory().get(0)).getDate().getMillis();
        assertEquals(start, new WorkFlowHistoryField(sandbox, 1, 1).getSlot(sandbox, record).getEnd());
    }

    /** The Work Flow State Vote column of an item the user voted on, the action asking for two people: the state voted for and when */
    @Test
    public void aVoteCellShowsWhenItWasAsked() throws Exception
    {
        ViewFieldDataProvider record = recordAtStart();
        WorkFlowItem flow = record.getItem(sandbox);
        WorkFlowAction approve = action(record.getNode(sandbox), state(flow, "Approved"), "Approve", 2);
        assertFalse(record.getState(sandbox).advance(Client.getCurrentUser().getInternalID(), approve.getActionIndex(), approve, flow, null, null, 0L));
        WorkFlowStateField vote = new Project.WorkFlowStateVoteField(sandbox);
        WorkFlowStateField.MyGridCellLabelRenderer cell = vote.new MyGridCellLabelRenderer();
        cell.setLabelValue(vote.fetchData(sandbox, record, null));
        assertEquals("<HTML>Approved " + vote.getExtraText(sandbox, record) + "</HTML>", cell.getText());
    }

    @Test
    public void aWorkFlowNamedInAProjectTypesDefinitionIsTheWorkFlowOfItsProjects() throws Exception
    {
        WorkFlowItem flow = new WorkFlowItem("Gate Flow", 1);
        WorkFlowNode draft = state(flow, "Draft");
        action(draft, state(flow, "Approved"), "Approve it", 1);
        state(flow, "Closed");
        flow.setStartNode(draft);
        flow.setInternalId(7L);
        sandbox.getWorkFlowItems(1).add(flow);
        long typesFlag = sandbox.getPersistentTypeLists().getFlag();
        sandbox.loadObjects(typesFlag, typesFlag, 0, true);
        ProjectType gated = new ProjectType("Gated", 1, Client.nextInternalId());
        sandbox.getTypeList(1).add(gated);

        // System > Types > Project, New: the Work Flow row's data typed on the dialog's owner and read back (TypeDefDlg)
        Project.WorkFlowField field = new Project.WorkFlowField(sandbox);
        SettableType.SettableTypeOwner owner = sandbox.getSampleProject().getOwner(sandbox);
        owner.setType(gated);
        field.putData(sandbox, (FieldDataProvider) owner, "Gate Flow", null, null);
        Vector<SettableType.FieldDataPair> pairs = new Vector<SettableType.FieldDataPair>();
        pairs.add(new SettableType.FieldDataPair(field, field.fetchData(sandbox, (FieldDataProvider) owner, null)));
        gated.setPairs(pairs);
        assertEquals(7L, gated.getWorkFlowItemId());

        // the types page's save, and a new log-in: the stored Work Flow row is the project field again
        sandbox.getLock().finish(true);
        sandbox.commitTypes(true);
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
        sandbox = admin.sandbox;
        gated = (ProjectType) sandbox.getTypeList(1).findByName("Gated");
        sandbox.getWorkFlowItems(1).add(flow); // (the flow itself is kept by its own page: WorkflowSetupKeptTest)

        // a project of that type starts at the flow's initial state
        Project project = new Project(sandbox);
        project.setType(gated);
        assertEquals(flow, project.getItem(sandbox));
        assertEquals(draft, project.getNode(sandbox));

        // moved in the Work Flow State Vote column (Planner > Projects): a state no action of Draft leads to is refused,
        // the action's target takes the action
        Project.WorkFlowStateVoteField vote = new Project.WorkFlowStateVoteField(sandbox);
        try {
            vote.storeData(sandbox, project, new FieldStringData(sandbox, "Closed"), null, null);
            fail("Draft has no action to Closed");
        } catch (FieldPutDataException refused) {
            assertEquals(draft, project.getNode(sandbox));
        }
        vote.storeData(sandbox, project, new FieldStringData(sandbox, "Approved"), null, null);
        assertEquals("Approved", project.getNode(sandbox).getName());
        assertEquals("Approved", project.getWorkFlowState());
    }
}
