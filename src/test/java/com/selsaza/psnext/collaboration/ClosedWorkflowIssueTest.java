/*
 * Builds a two-state issue workflow in which Open leads to Closed through a Close action, commits
 * it and attaches it to the first issue type the sandbox lists. It then saves one issue of that
 * type, moves it to Closed and saves a second issue of the next listed type. After logging out and
 * in again it checks that both are listed and that the first keeps its type, state and access.
 * Client mode is switched on for the locked edits and switched off only for the new log-in. The
 * `acl` helper reads the static current user, so it works only after `LoggedInClient.start`.
 */
package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.Iterator;

import org.junit.Test;

/**
 * An issue whose workflow states give the administrator (not All Users) Perform and Read / Post /
 * Initiate / Administer, moved to the final state, is listed after a new log-in with its type and
 * state, next to a standard issue.
 */
public class ClosedWorkflowIssueTest
{
    /**
     * Builds an access list whose single entry is the current user's person with the given flags;
     * each call returns a new list, so each node gets its own instance.
     */
    static WorkFlowACL acl(long flags)
    {
        WorkFlowACL acl = new WorkFlowACL("", 17, 0);
        acl.add(new AccessItem(3, Client.getUser().getPersonID(), flags));
        return acl;
    }

    /**
     * Selects the root organization so the cache can name the issue's target node, then builds an
     * unsaved issue of the given type carrying that target's read and write lists; the caller must
     * save it.
     */
    static IssueObject create(LoggedInClient admin, String title, long typeId) throws Exception
    {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode organization = (ForumTreeNode) cache.documentTree.getRoot();
        cache.selectNode(organization, false);
        ForumTreeNode target = cache.getIssueTargetNode();
        IssueObject issue = new IssueObject(0L, 0L, organization.dataId, 0L, target.getReadAcl(true), target.getWriteAcl(true), typeId);
        issue.setTitle(title);
        return issue;
    }

    @Test
    public void aClosedWorkflowIssueIsListedAfterANewLogIn() throws Exception
    {
        LoggedInClient admin = LoggedInClient.start("closedwf");
        // as the client's frame starts it: locks are taken for the logged-in session
        Util.setClientMode(true);
        Sandbox sandbox = admin.sandbox;
        long typesFlag = sandbox.getPersistentTypeLists().getFlag();
        // Loads the persistent type lists first, so the issue types iterated below are present in
        // the sandbox.
        sandbox.loadObjects(typesFlag, typesFlag, 0, true);
        WorkFlowItem flow = new WorkFlowItem("Issue Work Flow 1", 17);
        WorkFlowNode open = new WorkFlowNode("Open", 10, 10, flow.nextId(), 0);
        flow.getNodes().add(open);
        WorkFlowNode closed = new WorkFlowNode("Closed", 10, 10, flow.nextId(), 1);
        flow.getNodes().add(closed);
        // The action leads to Closed, but it is given an id allocated by Open, because it is added
        // to Open's action list.
        WorkFlowAction action = new WorkFlowAction(closed, open.allocateActionId());
        action.setName("Close");
        open.getActions().add(action);
        open.addLink(closed);
        flow.setStartNode(open);
        open.setAcl(acl(15L));
        closed.setAcl(acl(15L));
        open.setSecondAcl(acl(1L));
        closed.setSecondAcl(acl(1L));
        // The workflow must be listed and committed by `endWorkFlowsEdit` before an issue type can
        // point to its internal id.
        sandbox.getWorkFlowItemList(17).insertSorted(flow);
        sandbox.endWorkFlowsEdit(true);
        // Only iterator order picks the types: the first gets the workflow and the second keeps
        // none, and the class comment calls it standard.
        Iterator types = sandbox.getIssueTypes();
        IssueType bug = (IssueType) types.next();
        IssueType standard = (IssueType) types.next();
        bug.setWorkflowId(flow.getInternalId());
        bug.setWorkflowName(flow.getName());
        // Finishes the type lock, commits the types, then updates and releases the sandbox lock,
        // so the later saves run without the type lock held.
        sandbox.getLock().finish(true);
        sandbox.commitTypes(true);
        sandbox.getLock().update(sandbox);
        sandbox.getLock().setMyLock(false);

        IssueObject crash = create(admin, "Crash on save", bug.getTypeId());
        crash.getDetails().setWorkflowState(new WorkFlowState(flow, Client.getCurrentUser().getInternalID()));
        // The issue has to be saved before its state field can move it to Closed.
        assertTrue(crash.save(sandbox));
        // the Work Flow State field set to Closed
        new IssueObject.WorkFlowStateField(sandbox).setState(sandbox, crash, closed);
        assertTrue(create(admin, "Printer jams", standard.getTypeId()).save(sandbox));

        admin.exit();
        // the client's frame is not shown in a test: client mode is off during the log-in
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode organization = (ForumTreeNode) cache.documentTree.getRoot();
        cache.loadChildren(organization, false);
        // Searches the loaded organization tree depth first by issue title.
        ForumTreeNode node = CollaborationJobsTest.find(organization, "Crash on save");
        assertNotNull(node);
        assertEquals(bug.getTypeId(), node.issue.getIssueType(admin.sandbox).getTypeId());
        assertEquals("Closed", node.issue.getCurrentNode(admin.sandbox).getName());
        // A level above 1 shows that the state access lists still grant the administrator access
        // in Closed.
        assertTrue(node.issue.getAccessLevel() > 1);
        assertNotNull(CollaborationJobsTest.find(organization, "Printer jams"));
    }
}
