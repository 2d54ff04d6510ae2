package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sandbox's finders of organizations, job classifications, persons and setup items answer the
 * objects the client loaded (the organization and job classification trees, the users, the setup
 * lists), and the server's branch request (Setup's Job Classifications page in edit mode) finds the
 * job classification the client asks for.
 */
public class SandboxCategoryFindersTest {

    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("categoryfinders");
        sandbox = admin.sandbox;
        Util.setClientMode(true);
        sandbox.refreshData(true);
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
    }

    @Test
    public void treesAnswerTheirLoadedCategoriesByIdAndPath() {
        Organization organization = sandbox.getRootOrganization();
        assertNotNull(organization);
        assertSame(organization, sandbox.findOrganization(organization.getInternalId()));
        assertSame(organization, sandbox.getOrganizationById(organization.getInternalId(), false, false));
        assertSame(organization, sandbox.findOrganization(organization.getFullPath()));
        assertSame(organization, sandbox.getOrganizationByName(organization.getFullPath()));
        assertNull(sandbox.findOrganization("no such organization"));

        JobClassification jobClass = sandbox.getJobClassificationRoot();
        assertNotNull(jobClass);
        assertSame(jobClass, sandbox.findJobClassification(jobClass.getInternalId()));
        assertSame(jobClass, sandbox.getJobClassificationByName(jobClass.getName()));
        assertNull(sandbox.findJobClassification(-4242L));
    }

    @Test
    public void serverFindsTheJobClassificationOfABranchRequest() throws Exception {
        JobClassification jobClass = sandbox.getJobClassificationRoot();
        JobClassification branch = HCProcessor.requestJobClassificationBranch(Client.getRequestHeader(),
                Client.getSessionData(), jobClass.getInternalId(), sandbox);
        assertNotNull(branch);
        assertEquals(jobClass.getInternalId(), branch.getInternalId());
    }

    /** Setup's Organizations page, File > Save As Earliest Tree: the server restarts each person's organization history. */
    @Test
    public void serverRestartsTheOrganizationHistoryOfEveryPerson() throws Exception {
        assertEquals(0L, HCProcessor.requestLockAllHistoricalOrgs(Client.getDBReqHeader(), Client.getSessionData()));
    }

    @Test
    public void personsRolesAndWorkspacesComeFromTheLoadedLists() {
        User user = admin.getUser();
        Person person = sandbox.findPerson(user.getPersonID());
        assertNotNull(person);
        assertEquals(user.getPersonID(), person.getInternalId());

        UserRoleObject role = (UserRoleObject) sandbox.getUserRoleList().get(0);
        assertSame(role, sandbox.getUserRoleById(role.getInternalId()));

        Workspace workspace = (Workspace) sandbox.getWorkspaces().getItemList().get(0);
        assertSame(workspace, sandbox.findWorkspace(workspace.getInternalId(), workspace.getName(), workspace.getTabId()));
    }
}
