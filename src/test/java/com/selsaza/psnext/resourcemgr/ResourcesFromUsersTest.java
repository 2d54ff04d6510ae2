/*
 * Tests, through one administrator client started for the whole class, two ways a user feeds the
 * resource screens. One checks that a user appears as a child of its organization's tree node. The
 * other checks that a labor resource made from the current user is saved with version 1 and a work
 * schedule. It is then locked and published, and a new log-in finds it among the working resources
 * as active. The exclusive static container is cleared once all tests have run.
 */
package com.selsaza.psnext.resourcemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.util.LinkedNodeList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources > File > Create Resources From (users): the dialog's tree lists each user under its
 * organization (UserToLaborResourceDialog.getFieldData), and the resource ResourceDefinitionView
 * .importUsers makes for the chosen user is saved as an active working copy on the default work
 * schedule; once published, a new log-in reads it among the working resources.
 */
public class ResourcesFromUsersTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("resourcesfromusers");
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void theUserIsListedUnderItsOrganization() {
        // Takes the first user the user manager yields, so the domain must hold at least one user.
        User user = (User) admin.sandbox.getUserManager().usersIterator().next();
        Organization root = admin.sandbox.getRootOrganization();
        DefaultMutableTreeNode allUsers = new DefaultMutableTreeNode("All Users");
        // The user is made a member of its own organization before the tree is built, so the
        // organization's node can list it as a child.
        user.getOrganization().addMember(user);
        allUsers.add(new HCTreeNode(user, false));
        root.buildTree(allUsers);
        HCTreeNode tree = new HCTreeNode(root, false);
        // Members are reset once the node exists, and the last assertion shows that a node built
        // afterwards has no children.
        root.resetMembers();
        boolean listed = false;
        // With |=, one matching child is enough, and the match is by identity with the chosen
        // user.
        for (int i = 0; i < tree.getChildCount(); i++)
            listed |= tree.getChildAt(i) instanceof HCTreeNode && ((HCTreeNode) tree.getChildAt(i)).getUserObject2() == user;
        assertTrue(listed);
        assertEquals(0, new HCTreeNode(root, false).getChildCount());
    }

    @Test
    public void aResourceMadeFromTheUserIsSavedAndPublished() throws Exception {
        Sandbox sb = admin.sandbox;
        User user = Client.getUser();
        LaborResource res = new LaborResource(user.getPerson(), null, sb, (JobClassification) sb.getCurrent(8));
        res.setLoadState(1);
        res.setRights(user.getRights());
        res.setDBstate(2);
        res.getPersonRecord().setDBstate(3);
        res.getPersonalData().setDBstate(2);
        // The resource goes into both the sandbox's resources and its imported resources before
        // saveResources is called.
        sb.addResource(res);
        sb.getImportedResources().add(res);
        sb.saveResources(false, true);
        // A first save gives the resource version 1.
        assertEquals(1, res.getVersion());
        assertNotNull(res.getPersonalData().getWorkSchedule());

        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(res.getPersonInternalId()));
        // The resource is locked by its person's internal id before publishing, and
        // publishResources is expected to return 1.
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, res)).intValue());

        admin.logInAgain();
        LaborResource working = null;
        // Scans the new log-in's working resources for the user's person id, and the last match
        // found is kept.
        for (Object o : admin.sandbox.getWorkingResources().getAll())
            if (((LaborResource) o).getPersonInternalId() == user.getPersonID())
                working = (LaborResource) o;
        assertNotNull(working);
        assertEquals(LaborResource.STATUS_ACTIVE, working.getStatus());
    }
}
