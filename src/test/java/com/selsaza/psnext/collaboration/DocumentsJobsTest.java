package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Documents workspace for the administrator of a new domain, who holds no global document
 * right (sub-right 67) and reaches the Entire Organization's documents through its document list
 * only: New Document there (ForumFileInsertDialog's file, as buildFileForNode makes it) opens its
 * form at the full document level, and after a new log-in the organization shows that it holds the
 * document and reads it back.
 */
public class DocumentsJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("documentsjobs");
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    static ForumTreeNode organization(CollaborationDataCache cache) {
        cache.loadTreeNodes(true, null, null);
        return (ForumTreeNode) cache.documentTree.getRoot();
    }

    @Test
    public void newDocumentOfTheOrganizationIsOpenToItsDocumentList() throws Exception {
        assertFalse(Client.getCurrentUser().hasSubRight(67));
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumFile file = cache.buildFileForNode(organization(cache));
        assertEquals(1L, file.getOrganizationId());
        assertEquals(4, file.getPermissionLevel());
        assertEquals(4, file.getEffectivePermissionLevel());

        File budget = new File(Files.createTempDirectory("documents").toFile(), "budget.txt");
        Files.write(budget.toPath(), "Budget plan, first draft".getBytes());
        assertNotNull(ForumFileInsertDialog.saveAttachment(budget.getPath(), file, null));

        admin.logInAgain();
        cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode entire = (ForumTreeNode) cache.documentTree.getRoot();
        assertTrue(entire.isCollaborationVisible(true));
        assertNotNull(CollaborationJobsTest.find(organization(cache), "budget.txt"));
    }

    /** The new document form's Owner field names the organization the document goes to. */
    @Test
    public void theNewDocumentFormNamesItsOwnerOrganization() throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumFile file = cache.buildFileForNode(organization(cache));
        Field owner = admin.sandbox.getDocumentFieldList().findFieldById(2);
        assertEquals("Organization: Entire Organization", ((FieldStringData) owner.fetchData(admin.sandbox, file, null)).getString());
    }

    /** The document list of the organization's permissions as the access dialog's OK stores it. */
    static void storeDocumentAccess(Organization organization, long flags) throws Throwable {
        organization.saveChangeLists();
        AccessControlList edited = new AccessControlList();
        edited.add(new AccessItem((AccessItem) organization.getDocumentAcl().get(0), flags));
        organization.getDocumentAcl().copyFrom(edited);
        assertTrue(organization.hasPendingAccessChanges());
        organization.applyAccessChanges();
        organization.updateAccessTree(false, true);
        Organization.writeOrganizationTree(organization, null);
    }

    /**
     * File > Organization Permissions: a right of the organization's document list changed in the
     * access dialog is stored and read again after a new log-in.
     */
    @Test
    public void organizationDocumentPermissionsAreKeptAfterANewLogIn() throws Throwable {
        Organization organization = Util.getSession().getRootOrganization();
        organization.saveChangeLists();
        assertFalse(organization.hasPendingAccessChanges());
        long granted = ((AccessItem) organization.getDocumentAcl().get(0)).getAccess();
        storeDocumentAccess(organization, granted ^ 8L);

        admin.logInAgain();
        organization = Util.getSession().getRootOrganization();
        assertEquals(granted ^ 8L, ((AccessItem) organization.getDocumentAcl().get(0)).getAccess());
        storeDocumentAccess(organization, granted);
    }
}
