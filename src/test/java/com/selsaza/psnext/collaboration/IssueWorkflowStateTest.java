package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.OverviewContents;
import com.selsaza.psnext.mywork.OverviewRequestProcessor;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.StateChangePanel;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WFFormData;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new issue of a type whose workflow gives All Users every collaboration right (Read, Post,
 * Initiate, Administer) starts in the workflow's initial state: its Work Flow State field shows
 * that state's name and may be set to the other states, also after the client starts anew.
 * Its responsibles (ticked "Perform action") may perform the state's actions, and My Work's
 * overview lists it while it is open.
 */
public class IssueWorkflowStateTest
{
    static LoggedInClient admin;
    static long typeId;
    /** the first state's responsible: All Users unless a test class sets another */
    static AccessItem responsible = new AccessItem(-99, -99L, 1L);

    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("issuewf");
    }

    /** A workflow type whose first state's responsibles are All Users; answers the type's id. */
    static long workflowType() throws Exception
    {
        if (typeId != 0)
            return typeId;
        Sandbox sandbox = admin.sandbox;
        WorkFlowItem flow = new WorkFlowItem("Bug Flow", 17);
        WorkFlowNode first = new WorkFlowNode("State1", 10, 10, flow.nextId(), 0);
        flow.getNodes().add(first);
        WorkFlowNode second = new WorkFlowNode("State2", 10, 10, flow.nextId(), 1);
        flow.getNodes().add(second);
        WorkFlowAction action = new WorkFlowAction(second, first.allocateActionId());
        action.setName("Go");
        first.getActions().add(action);
        first.addLink(second);
        flow.setStartNode(first);
        WorkFlowACL permissions = new WorkFlowACL("", 17, 0);
        permissions.add(new AccessItem(-99, -99L, 15L));
        flow.setFormAcl(permissions);
        WorkFlowACL responsibles = new WorkFlowACL("", 17, 0);
        responsibles.add(responsible);
        first.setSecondAcl(responsibles);
        second.setSecondAcl(responsibles); // the details view shows State2 with its buttons too
        sandbox.getWorkFlowItemList(17).insertSorted(flow);
        sandbox.endWorkFlowsEdit(true);
        IssueType type = (IssueType) sandbox.getIssueTypes().next();
        type.setWorkflowId(flow.getInternalId());
        type.setWorkflowName(flow.getName());
        sandbox.commitTypes(true);
        typeId = type.getTypeId();
        return typeId;
    }

    @Test
    public void newIssueStartsInTheInitialState() throws Exception
    {
        long typeId = workflowType();

        admin.exit();
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        IssueObject issue = new IssueObject(0L, 0L, 0L, 0L, null, null, typeId);
        issue.refreshState(sandbox, false);
        IssueObject.WorkFlowStateField field = new IssueObject.WorkFlowStateField(sandbox);
        assertEquals("State1", field.fetchData(sandbox, issue, null).toString());
        assertEquals(4, issue.getAccessLevel());
        assertTrue(field.isWritable(sandbox, issue, null, null));
        assertEquals(2, field.listStates(sandbox, issue).size());
        // the state's responsibles, ticked "Perform action", may move the issue on
        assertTrue(issue.checkPerformRights(false));
    }

    /** An issue of the workflow type saved in the Entire Organization, as the New Issue dialog saves it. */
    static void saveIssue(String title) throws Exception
    {
        long typeId = workflowType();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode organization = (ForumTreeNode) cache.documentTree.getRoot();
        cache.selectNode(organization, false);
        ForumTreeNode target = cache.getIssueTargetNode();
        IssueObject issue = new IssueObject(0L, 0L, organization.dataId, 0L, target.getReadAcl(true), target.getWriteAcl(true), typeId);
        issue.setTitle(title);
        // as the New Issue dialog's applyIssueType starts it
        WorkFlowItem flow = admin.sandbox.getWorkFlowItems(17).findByInternalId(issue.getIssueType(admin.sandbox).getWorkFlowItemId());
        issue.getDetails().setWorkflowState(new WorkFlowState(flow, Client.getCurrentUser().getInternalID()));
        assertTrue(issue.save(admin.sandbox));
    }

    /** An issue of a workflow type, saved in the Entire Organization, is listed after a new log-in. */
    @Test
    public void aWorkflowIssueIsListedAfterANewLogIn() throws Exception
    {
        saveIssue("Pump leaks");

        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode organization = (ForumTreeNode) cache.documentTree.getRoot();
        assertTrue(organization.isCollaborationVisible(false));
        cache.loadChildren(organization, false);
        ForumTreeNode node = CollaborationJobsTest.find(organization, "Pump leaks");
        assertNotNull(node);
        assertTrue(node.issue.checkPerformRights(false));
    }

    /** My Work > Overview, read on the server, lists the open issue (due now: overdue or upcoming). */
    @Test
    public void anOpenWorkflowIssueIsListedInTheOverview() throws Exception
    {
        saveIssue("Fan is loud");
        OverviewContents contents = OverviewRequestProcessor.getOverviewData(Client.getUser().getPerson());
        contents.mUpcomingIssues.addAll(contents.mOverdueIssues);
        boolean listed = false;
        for (Object item : contents.mUpcomingIssues)
            listed |= "Fan is loud".equals(((ForumThreadSearchResult) item).getTitle());
        assertTrue(listed);
    }

    /** The issue of that title as the Collaboration tree lists it after a new log-in. */
    static IssueObject listed(String title) throws Exception
    {
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode organization = (ForumTreeNode) cache.documentTree.getRoot();
        cache.loadChildren(organization, false);
        return CollaborationJobsTest.find(organization, title).issue;
    }

    /**
     * A stored issue moved by its state button: the details view, rebuilt on the move before the
     * save, reads the issue's details for its buttons; the moved state is saved and read back.
     */
    @Test
    public void aStoredIssueMovedByItsStateButtonKeepsTheNewState() throws Exception
    {
        saveIssue("Valve stuck");
        final IssueObject issue = listed("Valve stuck");
        MessageListener detailsView = new MessageListener() {
            public void onMessage(Object source, int type) {
                if (type == 182)
                    new StateChangePanel(issue);
            }
        };
        admin.sandbox.getModelNotifier().addListener(detailsView);
        int go = ((WorkFlowAction) issue.getCurrentNode(admin.sandbox).getActions().get(0)).getActionIndex();
        Util.setClientMode(true); // the lock taken is this client's own
        try {
            assertTrue(issue.isActionAllowed(admin.sandbox, go));
        } finally {
            Util.setClientMode(false);
            admin.sandbox.getModelNotifier().removeListener(detailsView);
        }
        assertEquals("State2", listed("Valve stuck").getCurrentNode(admin.sandbox).getName());
    }

    /**
     * The Collaboration tab docks the forms of the issue's state marked Show and closes those
     * marked Hide: the Issue form, shown in State1 and hidden in State2, is open for the issue in
     * State1 and closed once its state button moves it to State2.
     */
    @Test
    public void theFormsOfTheIssuesStateAreShownAndHidden() throws Exception
    {
        saveIssue("Gauge broken");
        IssueObject issue = listed("Gauge broken");
        CollaborationComponent tab = new CollaborationComponent();
        MasterReport form = (MasterReport) admin.sandbox.getReports(17, tab.instanceId).next();
        WFFormData show = new WFFormData(17, form.getId(), form.toString());
        show.setFlag(1, true);
        WFFormData hide = new WFFormData(17, form.getId(), form.toString());
        hide.setFlag(2, true);
        WorkFlowNode first = issue.getCurrentNode(admin.sandbox);
        WorkFlowAction go = (WorkFlowAction) first.getActions().get(0);
        first.getForms().add(show);
        go.getNode().getForms().add(hide);
        admin.sandbox.getCollaborationDataCache().showNode(CollaborationJobsTest.find(
                (ForumTreeNode) admin.sandbox.getCollaborationDataCache().documentTree.getRoot(), "Gauge broken"), false);
        tab.refreshWorkFlow(false, null);
        assertNotNull(tab.mainPanel.findCargo(form.getId()));
        Util.setClientMode(true);
        try {
            assertTrue(issue.isActionAllowed(admin.sandbox, go.getActionIndex()));
        } finally {
            Util.setClientMode(false);
        }
        tab.refreshWorkFlow(false, null);
        assertTrue(((DefaultCargo) tab.mainPanel.findCargo(form.getId())).isCloaked());
    }
}
