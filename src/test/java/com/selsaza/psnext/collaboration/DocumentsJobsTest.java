package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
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
}
