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

    /** An organization's linked member (a node under it in the Add Access tree) is found at the row getChildAt gives it. */
    @Test
    public void aLinkedMemberIsFoundAtItsRow() {
        Organization org = new Organization();
        org.addChild(new Organization());
        org.setLinkedChildren(new HierarchicalCategoryListWithHash());
        javax.swing.tree.DefaultMutableTreeNode member = new javax.swing.tree.DefaultMutableTreeNode("member");
        org.addLinkedChild(member);
        assertSame(member, org.getChildAt(org.getIndex(member)));
    }

    /** A branch taken out of an organization tree is found by id below its root no more, at any depth. */
    @Test
    public void aRemovedBranchIsNotFoundByIdAnyMore() {
        Organization root = new Organization(sandbox, 9101L);
        Organization branch = new Organization(sandbox, 9102L);
        Organization child = new Organization(sandbox, 9103L);
        Organization grandchild = new Organization(sandbox, 9104L);
        root.addChild(branch);
        branch.addChild(child);
        child.addChild(grandchild);
        assertSame(grandchild, root.getChildList().getById(9104L));
        root.getChildList().remove(0);
        assertNull(root.getChildList().getById(9103L));
        assertNull(root.getChildList().getById(9104L));
    }
}
