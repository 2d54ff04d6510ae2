package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.UserRoleObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a new domain gives its administrator: the Super User role's rights, with Global User
 * Access, and the Entire Organization's access lists granting him resources, costs and issues
 * (the rows OrganizationAccess records for him), read back by a client after log-in.
 */
public class SuperUserAccessTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("superuser");
    }

    @AfterClass
    public static void logOut() throws Exception {
        admin.exit();
    }

    @Test
    public void entireOrganizationGrantsTheAdministrator() {
        Organization root = (Organization) admin.sandbox.getOrganizationRoot();
        assertTrue(root.canWriteResources());
        assertTrue(root.canWriteCosts());
        assertTrue(root.canManageIssues());
        assertTrue(root.getIssueAcl().findItemForUser(Client.getCurrentUser()).hasRight(0));
    }

    @Test
    public void superUserHoldsGlobalUserAccessAsASubRight() {
        Rights rights = UserRoleObject.superUserRole.getRights();
        assertTrue(rights.hasSecondaryBit(69));
        assertFalse(rights.hasPrimaryBit(69));
        // a higher bit is no top-level right; the top-level rights of the role stay as given
        assertTrue(rights.hasPrimaryBit(9));
        assertFalse(rights.hasSecondaryBit(46));
        // the administrator logged in holds his role's rights
        assertTrue(Client.getCurrentUserRights().hasSecondaryBit(69));
    }
}
