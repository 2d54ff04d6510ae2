/*
 * Every test runs against the one client that logIn starts before any test of the class, sharing
 * its sandbox and session. Each test builds its own objects: temporary files, a topic tree, an
 * in-memory stream or a fresh toolbar map. assertRegistered is the shared check behind the toolbar
 * test, and release runs once after all tests.
 */
package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.approval.ApprovalComponent;
import com.selsaza.psnext.approval.ApprovalToolBarPreferenceItem;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.mywork.MyWorkComponent;
import com.selsaza.psnext.mywork.MyWorkToolBarPreferenceItem;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the Collaboration, Documents, My Work and Approval workspaces rest on: the organization
 * tree they are built on (its organizations found by id, those holding documents flagged), the
 * grids' own fields and outline levels, the encoding kept with a stored file, and the default
 * toolbars naming the actions their workspaces offer.
 */
public class CollaborationRulesTest {

    /**
     * The class's single logged-in client; each test and assertRegistered reach the session,
     * caches and preferences through its sandbox.
     */
    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("collabrules");
        CollaborationJobsTest.grantOrganizationAccess();
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void organizationsHoldingDocumentsAreFlagged() throws Exception {
        // The root must be found again by its internal id and appear in the hierarchy, and before
        // any file is saved its checked flag must be false.
        Organization root = Util.getSession().getRootOrganization();
        assertEquals(root, admin.sandbox.findOrganization(root.getInternalId()));
        assertTrue(Client.getOrgHierarchyManager().getHierarchy(true).contains(root));
        assertFalse(root.checked);

        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        // The trees are rebuilt before the document root is selected, so the selection and the
        // document target node come from the rebuilt trees.
        cache.refreshTrees();
        cache.selectNode((ForumTreeNode) cache.documentTree.getRoot(), true);
        File notes = Files.createTempFile("notes", ".txt").toFile();
        Files.write(notes.toPath(), "minutes".getBytes());
        // The temporary text file is saved as an attachment of the node built for the document
        // target, and a non-null result is required.
        assertNotNull(ForumFileInsertDialog.saveAttachment(notes.getPath(),
                cache.buildFileForNode(cache.getDocumentTargetNode()), null));

        // The hierarchy is fetched again, but checked is read on the root object held since the
        // start, so the flag must be set on that same instance.
        Client.getOrgHierarchyManager().getHierarchy(true);
        assertTrue(root.checked);
    }

    @Test
    public void forumGridsShowTheirOwnFieldsAtTheirOutlineLevel() {
        ForumGridPreference issues = new ForumIssuePreference(admin.sandbox).getGridPreference(admin.sandbox);
        ForumGridPreference documents = new ForumDocumentPreference(admin.sandbox).getGridPreference(admin.sandbox);
        // Every issue column must carry provider id 17 and every document column 22; an empty
        // column list passes both loops.
        for (int i = 0; i < issues.getColumnCount(); i++)
            assertEquals(17, issues.getColumnField(i).getProviderId());
        for (int i = 0; i < documents.getColumnCount(); i++)
            assertEquals(22, documents.getColumnField(i).getProviderId());

        ForumTopicTree tree = new ForumTopicTree(true);
        ForumTreeNode owner = new ForumTreeNode();
        ForumTreeNode item = new ForumTreeNode();
        // owner hangs directly under the tree's root and gets level 0, and item under owner gets
        // level 1, so the root itself adds no level.
        tree.insertNodeInto(owner, (ForumTreeNode) tree.getRoot(), 0);
        tree.insertNodeInto(item, owner, 0);
        assertEquals(0, owner.getOutlineLevel());
        assertEquals(1, item.getOutlineLevel());
        // an owner row holds no document or issue, so it never counts as moved
        assertFalse(owner.isMoved());
    }

    @Test
    public void aTextFileKeepsTheEncodingItsByteOrderMarkNames() throws Exception {
        File marked = Files.createTempFile("marked", ".txt").toFile();
        // The bytes EF BB BF before 'a' are the UTF-8 byte order mark, so the key is "UTF-8"; the
        // plain file has no mark and gives null.
        Files.write(marked.toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' });
        File plain = Files.createTempFile("plain", ".txt").toFile();
        Files.write(plain.toPath(), "a".getBytes());
        ForumAttachment attachment = new ForumAttachment();
        attachment.setFile(marked);
        assertEquals("UTF-8", attachment.getStorageKey());
        // The same attachment is reused, so the key must follow the latest file set and not the
        // first one.
        attachment.setFile(plain);
        assertNull(attachment.getStorageKey());
    }

    /** A file hit of a project task keeps its task and work package ids through the stream it is sent in. */
    @Test
    public void aProjectTaskFileHitKeepsItsIdsThroughTheStream() throws Exception {
        ForumFileProjectTaskSearchResult hit = new ForumFileProjectTaskSearchResult();
        hit.projectName = "Harbour";
        hit.taskId = 12;
        hit.workPackageId = 11;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // This is a round trip through Java serialization in memory; each field read back must
        // equal the one written, which fails for a transient field.
        out.writeObject(hit);
        out.close();
        ForumFileProjectTaskSearchResult read = (ForumFileProjectTaskSearchResult)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Harbour", read.projectName);
        assertEquals(12, read.taskId);
        assertEquals(11, read.workPackageId);
    }

    /** Each action a default toolbar names, other than separators, is one its workspace registers. */
    static void assertRegistered(DockableComponent component, ToolBarPreferenceItem toolbar) {
        // The map starts empty and is filled only by the component's populateToolbarMap, so an id
        // is found only if that workspace registers it.
        MasterToolbarItemMap map = new MasterToolbarItemMap(admin.sandbox);
        component.populateToolbarMap(map, true);
        // The main bar and nav bar ids are joined into one list; an empty list fails, so a toolbar
        // naming nothing cannot pass.
        List ids = new ArrayList(toolbar.getMainBar());
        ids.addAll(toolbar.getNavBar());
        assertFalse(ids.isEmpty());
        for (Iterator it = ids.iterator(); it.hasNext();) {
            Object id = it.next();
            if (!ExtActionIDs.separator.equals(id))
                assertTrue(component.getName() + " " + id, map.containsKey(id));
        }
    }

    @Test
    public void defaultToolbarsNameTheWorkspacesActions() {
        // Each workspace is checked against its own default toolbar, built with true and the
        // workspace's name.
        assertRegistered(new MyWorkComponent(), new MyWorkToolBarPreferenceItem(true, "My Work"));
        assertRegistered(new ApprovalComponent(), new ApprovalToolBarPreferenceItem(true, "Approval"));
    }
}
