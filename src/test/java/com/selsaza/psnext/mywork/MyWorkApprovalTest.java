package com.selsaza.psnext.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.approval.ApprovalSummaryProcessor;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.DualTrackingDateComp;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My Work's overview and Approval's summary as their workspaces open them, for the administrator
 * of a new domain, who manages no one and has no work yet: both load from the server (their
 * queries run on its database) and come back empty; the summary is of the session's own user, whatever
 * user id the request names.
 */
public class MyWorkApprovalTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("myworkapproval");
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void overviewOfAUserWithoutWorkLoads() throws Exception {
        OverviewContents contents = OverviewRequestProcessor.getOverviewData(Client.getUser().getPerson());
        assertNotNull(contents);
        assertTrue(contents.mOverdueIssues.isEmpty());
        assertTrue(contents.mUpcomingIssues.isEmpty());
        assertTrue(contents.mUpcomingAssignments.isEmpty());
        assertTrue(contents.mOverdueOrRejectedManagedTasks.isEmpty());
    }

    @Test
    public void approvalSummaryOfAManagerWithoutStaffLoads() throws Exception {
        PlainDate today = new PlainDate();
        List people = ApprovalSummaryProcessor.requestApprovalSummaryData(Client.getCurrentUser().getPersonID(),
                today, today, true);
        assertEquals(0, people == null ? 0 : people.size());
    }

    @Test
    public void approvalSummaryIsOfTheSessionsOwnUser() throws Exception {
        // Resources > File > Create Resources From (the administrator, in the Entire Organization), saved and published
        Sandbox sb = admin.sandbox;
        User user = Client.getUser();
        Organization entire = sb.findOrganization(1L);
        user.getPerson().setOrganizationId(entire.getInternalId());
        LaborResource res = new LaborResource(user.getPerson(), null, sb, (JobClassification) sb.getCurrent(8));
        res.setLoadState(1);
        res.setRights(user.getRights());
        res.setDBstate(2);
        res.getPersonRecord().setDBstate(3);
        res.getPersonalData().setDBstate(2);
        sb.addResource(res);
        sb.getImportedResources().add(res);
        sb.saveResources(false, true);
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(res.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, res)).intValue());

        // System > Organizations: the Entire Organization managed by another person
        long otherManager = user.getPersonID() + 1;
        entire.setManager1Id(otherManager);
        entire.setDBstate(3);
        LinkedNodeList orgs = new LinkedNodeList();
        orgs.add(entire);
        sb.saveOrganizations(orgs, null);

        // the summary asked in the administrator's session with that manager's id as the user's
        DualTrackingDateComp range = new DualTrackingDateComp(null, 0);
        range.resetToToday();
        ServletConnection con = new ServletConnection(Client.getSessionData(), "getApprovalSummaryData");
        con.getRequestStream().writeObject(Client.getReqHeader());
        con.getRequestStream().writeLong(otherManager);
        con.getRequestStream().writeLong(otherManager);
        con.getRequestStream().writeObject(range.getStartDate());
        con.getRequestStream().writeObject(range.getEndDate());
        con.getRequestStream().writeBoolean(false);
        con.closeRequest();
        con.getResponseReader();
        List people = (List) con.getResponseStream().readObject();
        con.closeResponse();
        // the administrator manages no organization, so that manager's staff is not his to see
        assertEquals(0, people.size());
    }
}
