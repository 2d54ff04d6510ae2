package com.selsaza.psnext.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.approval.ApprovalSummaryProcessor;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.PlainDate;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My Work's overview and Approval's summary as their workspaces open them, for the administrator
 * of a new domain, who manages no one and has no work yet: both load from the server (their
 * queries run on its database) and come back empty.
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
}
