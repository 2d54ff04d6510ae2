package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My Work's overview, read on the server for a person, lists an open workflow issue whose state's
 * responsible is that person's organization (the person is found by their id and organization).
 */
public class IssueOverviewResponsibleTest
{
    @BeforeClass
    public static void logIn() throws Exception
    {
        IssueWorkflowStateTest.admin = LoggedInClient.start("issueorg");
        IssueWorkflowStateTest.responsible = new AccessItem(2, Client.getCurrentUser().getOrgID(), 1L);
    }

    @Test
    public void anIssueWhoseResponsibleIsThePersonsOrganizationIsListed() throws Exception
    {
        new IssueWorkflowStateTest().anOpenWorkflowIssueIsListedInTheOverview();
    }
}
