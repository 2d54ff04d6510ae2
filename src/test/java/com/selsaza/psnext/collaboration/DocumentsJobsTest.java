package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.junit.AfterClass;
import org.junit.Assume;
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
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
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

    /** File > Organization Permissions twice in one session: the second change is stored too. */
    @Test
    public void aSecondChangeOfOrganizationPermissionsIsKept() throws Throwable {
        Organization organization = Util.getSession().getRootOrganization();
        long granted = ((AccessItem) organization.getDocumentAcl().get(0)).getAccess();
        storeDocumentAccess(organization, granted ^ 8L);
        storeDocumentAccess(organization, granted ^ 4L);

        admin.logInAgain();
        organization = Util.getSession().getRootOrganization();
        assertEquals(granted ^ 4L, ((AccessItem) organization.getDocumentAcl().get(0)).getAccess());
        storeDocumentAccess(organization, granted);
    }

    /** The permissions dialog's Access column shows the letters of the document rights held. */
    @Test
    public void theDocumentAccessColumnShowsTheRightsLetters() {
        AccessControlManager manager = AccessControlManager.getOrganizationDocumentManager();
        AccessItem item = (AccessItem) Util.getSession().getRootOrganization().getDocumentAcl().get(0);
        assertEquals("RPIA", item.capitalizeMarked(manager.getLayout(), manager.bundleObjects));
    }

    /** The Access columns of the issue and document work flow rights show their letters too. */
    @Test
    public void theIssueAndDocumentWorkflowAccessColumnsShowTheRightsLetters() {
        AccessItem all = new AccessItem(0, 2L, 15L);
        AccessControlManager issues = AccessControlManager.getOrganizationIssueManager();
        assertEquals("RPIA", all.capitalizeMarked(issues.getLayout(), issues.bundleObjects));
        AccessControlManager workflows = AccessControlManager.forName("AccessCollabDocWFBundle");
        assertEquals("RPIA", all.capitalizeMarked(workflows.getLayout(), workflows.bundleObjects));
    }
    /**
     * Documents > Tools > Search, "All posts in documents": its select of the posts in the
     * organizations' documents (ForumPostDocOrgSearchResult, as ForumGeneralSearchPanel.runRemoteSelect
     * runs it) reads its columns with no failed internal check.
     */
    @Test
    public void searchingThePostsInDocumentsFailsNoCheck() throws Throwable {
        final StringBuilder checks = new StringBuilder();
        AppenderSkeleton appender = failedChecksInto(checks);
        try {
            DBMetaData metaData = Client.getDatabase().getMetaData();
            String where = " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumFileTable.internalId.getFullName(metaData)
                    + ") AND (" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData)
                    + ") AND (" + ForumFileTable.orgId.getFullName(metaData) + " = " + OrganizationTable.internalId.getFullName(metaData) + ")";
            ServletConnection conn = PersistentObject.beginRemoteSelect(ForumPostDocOrgSearchResult.class.getName(), where, 1, 251);
            PersistentObject.getRemoteSelectList(conn);
            assertTrue(PersistentObject.endRemoteSelect(conn).isEmpty());
        } finally {
            Logger.getLogger(ErrorProcessing.class).removeAppender(appender);
        }
        assertEquals("", checks.toString());
    }

    /**
     * System > Documents > Rebuild contents: its select of each document's current version
     * (ForumFileAttachmentLink, as SolrServerMethods.reindexSince joins it) reads its columns with
     * no failed internal check.
     */
    @Test
    public void rebuildContentsReadsTheDocumentsWithNoFailedCheck() throws Throwable {
        assertNotNull(newDocument("Heron ledger", "Heron counts by week"));
        StringBuilder checks = new StringBuilder();
        AppenderSkeleton appender = failedChecksInto(checks);
        try {
            DBMetaData metaData = Client.getDatabase().getMetaData();
            String where = " WHERE (" + ForumFileTable.currentVersion.getFullName(metaData) + " = " + ForumFileVersionTable.internalId.getFullName(metaData)
                    + ") AND (" + ForumFileTable.internalId.getFullName(metaData) + " = " + ForumFileVersionTable.fileId.getFullName(metaData) + ")";
            ServletConnection conn = PersistentObject.beginRemoteSelect(ForumFileAttachmentLink.class.getName(), where, 1, 251);
            assertFalse(PersistentObject.getRemoteSelectList(conn).isEmpty());
            assertTrue(PersistentObject.endRemoteSelect(conn).isEmpty());
        } finally {
            Logger.getLogger(ErrorProcessing.class).removeAppender(appender);
        }
        assertEquals("", checks.toString());
    }

    /** Collects what ErrorProcessing reports (a failed internal check among it) until removed. */
    static AppenderSkeleton failedChecksInto(final StringBuilder checks) {
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                checks.append(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(ErrorProcessing.class).addAppender(appender);
        return appender;
    }

    /**
     * A post to a document, written as the posts panel writes it (the document locked, its post
     * count raised and saved as it is unlocked), shows as a post row under the opened document
     * after a new log-in.
     */
    @Test
    public void anOpenedDocumentShowsARowPerPost() throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumFile file = cache.buildFileForNode(organization(cache));
        File minutes = new File(Files.createTempDirectory("documents").toFile(), "minutes.txt");
        Files.write(minutes.toPath(), "Minutes of the board".getBytes());
        assertNotNull(ForumFileInsertDialog.saveAttachment(minutes.getPath(), file, null));
        admin.logInAgain();
        cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode node = CollaborationJobsTest.find(organization(cache), "minutes.txt");

        ForumFile locked = CollaborationUtilities.lockFile(node.file);
        assertNotNull(locked);
        ForumMessage message = new ForumMessage();
        message.setId(Client.getNewIds(1));
        message.getPost().setAuthor(Client.getCurrentUser().getPersonName());
        message.getPost().setAuthorId(Client.getCurrentUser().getPersonID());
        message.getPost().getDocument().insertString(0, "Approved.", null);
        message.setText("Board approval");
        message.setThreadId(locked.getFileId());
        message.setDate(new Date());
        message.getPost().setOrganizationId(1);
        locked.setFlags(locked.getFlags() + 1);
        cache.addPendingPostWrite(message.getPost());
        cache.savePendingChanges();
        assertTrue(CollaborationUtilities.unlockFile(locked, true));

        admin.logInAgain();
        cache = admin.sandbox.getCollaborationDataCache();
        node = CollaborationJobsTest.find(organization(cache), "minutes.txt");
        assertEquals(1, node.getChildCount());
        cache.loadDocument(node, false);
        assertEquals(1, node.getChildCount());
        ForumTreeNode post = (ForumTreeNode) node.getChildAt(0);
        assertTrue(post.isPost);
        assertEquals("Board approval", post.getMessage().getText());
        new ForumOutlineIconProvider().getExpandedIcon(post);
    }

    /** The showing window of the class, or the component of the class in a showing window. */
    static Component showing(Class type) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                Component found = window.isShowing() ? find(window, type) : null;
                if (found != null)
                    return found;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static Component find(Component component, Class type) {
        if (type.isInstance(component))
            return component;
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * New Post on a document, two files added by File > Add Attachment, Post Message: after a new
     * log-in each attachment of the post saves out with its file's contents.
     */
    @Test
    public void theFilesAttachedToANewPostAreKept() throws Throwable {
        Assume.assumeFalse(headless);
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        File folder = Files.createTempDirectory("posts").toFile();
        File manual = new File(folder, "pumps.txt");
        Files.write(manual.toPath(), "Pump manual".getBytes());
        assertNotNull(ForumFileInsertDialog.saveAttachment(manual.getPath(), cache.buildFileForNode(organization(cache)), null));
        File[] files = { new File(folder, "pumpA.txt"), new File(folder, "pumpB.txt") };
        Files.write(files[0].toPath(), "Pump A serviced.".getBytes());
        Files.write(files[1].toPath(), "Pump B needs a new seal.".getBytes());
        admin.logInAgain();
        final CollaborationDataCache docs = admin.sandbox.getCollaborationDataCache();
        final ForumTreeNode node = CollaborationJobsTest.find(organization(docs), "pumps.txt");

        final boolean[] done = { false };
        SwingUtilities.invokeLater(() -> {
            docs.selectNode(node, true);
            docs.handleReply(null, true);
            done[0] = true;
        });
        final ForumMessageEditDialog dialog = (ForumMessageEditDialog) showing(ForumMessageEditDialog.class);
        for (final File file : files) {
            SwingUtilities.invokeLater(() -> dialog.addAttachment(null));
            final JFileChooser chooser = (JFileChooser) showing(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            });
        }
        SwingUtilities.invokeAndWait(() -> {
            dialog.subjectField.setText("Pump report");
            // Post Message locks the document as the client does (the lock is the user's in client
            // mode); the cache then saves as this class's other documents are saved
            Util.setClientMode(true);
            try {
                dialog.postMessage(null);
            } finally {
                Util.setClientMode(false);
            }
        });
        for (int i = 0; i < 300 && !done[0]; i++)
            Thread.sleep(100);
        assertTrue(dialog.getFieldData() && done[0]);

        admin.logInAgain();
        cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode document = CollaborationJobsTest.find(organization(cache), "pumps.txt");
        cache.loadDocument(document, false);
        ForumPost post = ((ForumTreeNode) document.getChildAt(0)).getMessage().getPost();
        assertEquals(2, post.attachmentLinks.size());
        for (int n = 0; n < 2; n++) {
            ForumAttachmentLink link = (ForumAttachmentLink) post.attachmentLinks.get(n);
            File saved = new File(folder, "saved" + n);
            assertTrue(ForumAttachmentPanel.saveToFile(link.getName(), link.getAttachmentId(), link.getPosition(), saved));
            assertEquals(new String(Files.readAllBytes(files[n].toPath())), new String(Files.readAllBytes(saved.toPath())));
        }
    }

    /** The document link button on a document's row, with the Documents tab open, shows that document there. */
    @Test
    public void theDocumentLinkButtonShowsItsDocument() throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumFile file = cache.buildFileForNode(organization(cache));
        File content = new File(Files.createTempDirectory("documents").toFile(), "buoys.txt");
        Files.write(content.toPath(), "Buoys of the outer channel".getBytes());
        file.setTitle("Buoy chart Plover");
        file.setFilePath(content.getPath());
        assertNotNull(ForumFileInsertDialog.saveAttachment(content.getPath(), file, null));
        admin.logInAgain();
        java.lang.reflect.Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        com.selsaza.psnext.client.InstanceManager manager = new com.selsaza.psnext.client.InstanceManager();
        tabs.set(admin.client, manager);
        manager.addTab(new DocumentsComponent(), "Documents", null, 131072L);
        cache = admin.sandbox.getCollaborationDataCache();
        file = CollaborationJobsTest.find(organization(cache), "buoys.txt").file;
        com.selsaza.psnext.framework.GridFieldCellEditorContainer cell =
                new com.selsaza.psnext.framework.GridFieldCellEditorContainer(admin.sandbox, null);
        cell.setCell(0, 0, file, null, null, null);
        new DocumentLinkCellEditor(cell).getButton().doClick();
        assertTrue(manager.getSelectedComponent() instanceof DocumentsComponent);
        assertEquals("Buoy chart Plover", cache.getSelectedDocument().getTitle());
    }

    /** File > New Document of the Entire Organization: its File Name and its file, holding the text */
    static ForumAttachment newDocument(String name, String text) throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumFile file = cache.buildFileForNode(organization(cache));
        File content = new File(Files.createTempDirectory("documents").toFile(), "content.txt");
        Files.write(content.toPath(), text.getBytes());
        file.setTitle(name);
        file.setFilePath(content.getPath());
        return ForumFileInsertDialog.saveAttachment(content.getPath(), file, null);
    }

    /** Documents > Search, Files by File Name: the hit of the one document whose name holds the text */
    static ForumSearchHitPanel fileHit(String text) {
        ForumGeneralSearchPanel search = new ForumGeneralSearchPanel(null, admin.sandbox.getCollaborationDataCache(), true);
        search.scopeCombo.setSelectedItem(ForumGeneralSearchPanel.resourceBundle.getString("Files"));
        search.searchByCombo.setSelectedIndex(0);
        search.searchField.setText(text);
        search.searchButton.doClick();
        assertEquals(1, search.hitPanels.size());
        return (ForumSearchHitPanel) search.hitPanels.get(0);
    }

    /** After a new log-in, a click on the document found by Documents > Search (Files, File Name) shows it. */
    @Test
    public void aDocumentHitShowsItsDocument() throws Exception {
        assertNotNull(newDocument("Tide tables Kestrel", "High water at six"));
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        organization(cache);
        fileHit("Tide tables").openHit();
        assertEquals("Tide tables Kestrel", cache.getSelectedDocument().getTitle());
    }

    /**
     * After a new log-in whose Documents workspace has read no tree yet (its Details view shown
     * first), a click on a document hit shows the document.
     */
    @Test
    public void aDocumentHitShowsItsDocumentBeforeTheTreesAreRead() throws Exception {
        assertNotNull(newDocument("Ferry timetable Osprey", "The ferry calls at Quillon pier"));
        admin.logInAgain();
        fileHit("Ferry timetable").openHit();
        assertEquals("Ferry timetable Osprey", admin.sandbox.getCollaborationDataCache().getSelectedDocument().getTitle());
    }

    /**
     * Documents > Search, Files by File Name: the hit of a document of a task inside a work package
     * of a published project shows the document under that task, and so does the hit of a document
     * of a task in no work package.
     */
    @Test
    public void aHitOfADocumentOfATaskInAWorkPackageShowsItsDocument() throws Exception {
        Sandbox sandbox = admin.sandbox;
        java.lang.reflect.Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Project project;
        Task pier, piles, quay;
        Util.setClientMode(true);
        try {
            project = new Project(sandbox, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sandbox.getOpenProjects().add(project);
            sandbox.addProject(4L, project);
            project.setName6("Harbour");
            pier = new Task(sandbox, project);
            assertTrue(project.insertBefore(pier, project.getAnchorTask()));
            pier.initInserted();
            pier.setName("Pier");
            piles = new Task(sandbox, project);
            assertTrue(project.insertAfter(piles, pier));
            piles.initInserted();
            piles.setName("Piles");
            project.indent(new CollectionExtIterator(new ArrayList(Arrays.asList(piles))));
            quay = new Task(sandbox, project);
            assertTrue(project.insertBefore(quay, pier));
            quay.initInserted();
            quay.setName("Quay");
            pier.setWorkPackageId("WP-Pier");
            project.updateSchedule();
            assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, 4L));
            PublishAction publish = new PublishAction(sandbox);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        } finally {
            Util.setClientMode(false);
        }
        // New Document on the task's row, under its work package's row
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.setUpToDate(false);
        ForumTreeNode workPackage = cache.findNodeInTree(true, cache.issueTree, pier.getInternalId(), null, null);
        taskDocument(cache, cache.findAndSelectChild(workPackage, true, piles.getInternalId(), null), "Pile depths Harbour");
        ForumTreeNode harbour = cache.findNodeInTree(true, cache.issueTree, project.getInternalId(), null, null);
        taskDocument(cache, cache.findAndSelectChild(harbour, true, quay.getInternalId(), null), "Quay survey Harbour");

        admin.logInAgain();
        ForumSearchHitPanel hit = fileHit("Pile depths");
        assertTrue(hit.textLabel.getText(), hit.textLabel.getText().contains("Piles"));
        hit.openHit();
        assertEquals("Pile depths Harbour", admin.sandbox.getCollaborationDataCache().getSelectedDocument().getTitle());
        fileHit("Quay survey").openHit();
        assertEquals("Quay survey Harbour", admin.sandbox.getCollaborationDataCache().getSelectedDocument().getTitle());
    }

    /** New Document on a task's row: its File Name and its file */
    static void taskDocument(CollaborationDataCache cache, ForumTreeNode task, String name) throws Exception {
        ForumFile file = cache.buildFileForNode(task);
        File content = new File(Files.createTempDirectory("documents").toFile(), "content.txt");
        Files.write(content.toPath(), (name + " by bay").getBytes());
        file.setTitle(name);
        file.setFilePath(content.getPath());
        assertNotNull(ForumFileInsertDialog.saveAttachment(content.getPath(), file, null));
    }

    /** A document found by Documents > Search shows its name as written, an '&' in it too. */
    @Test
    public void aDocumentHitShowsItsNameAsWritten() throws Exception {
        assertNotNull(newDocument("R&D plan", "Research plan"));
        String text = fileHit("R&D").textLabel.getText();
        assertTrue(text, text.contains(">R&amp;D plan<"));
    }

    /**
     * A document found by its contents through Solr (System > Documents, Use Solr) shows the
     * words Solr's highlight marks in bold.
     */
    @Test
    public void aContentsHitShowsTheWordsSolrMarkedInBold() throws Exception {
        assertNotNull(newDocument("Kestrel notes", "Field notes: the kestrel hovers"));
        ForumSearchHitPanel hit = fileHit("Kestrel notes");
        // the highlight searchDocuments takes from Solr's answer (SolrServerMethods.searchDocuments)
        hit.fileResult.fileContent = "Field notes: the <B>kestrel</B> hovers";
        admin.sandbox.getIssueTypeObject().setCustomIcons(true);
        try {
            hit.showFileHit(hit.fileResult, "kestrel");
        } finally {
            admin.sandbox.getIssueTypeObject().setCustomIcons(false);
        }
        String text = hit.textLabel.getText();
        assertTrue(text, text.contains("Field notes: the <B>kestrel</B> hovers"));
    }

    /**
     * A document found by its contents without Solr shows the words around the match, also when
     * the document writes the word with a capital.
     */
    @Test
    public void aContentsHitShowsTheWordsAroundAMatchWrittenWithACapital() throws Exception {
        assertNotNull(newDocument("Plover notes", "Field notes: the Plover nests"));
        ForumSearchHitPanel hit = fileHit("Plover notes");
        // the text of the document the contents search reads (FileSearchTable.fileContent)
        hit.fileResult.fileContent = "Field notes: the Plover nests";
        hit.showFileHit(hit.fileResult, "plover");
        String text = hit.textLabel.getText();
        assertTrue(text, text.contains("Field notes: the <STRONG>plover</STRONG> nests"));
    }

    /**
     * System > Documents > Rebuild contents > Clear, Yes: the Solr server at the stored address is
     * asked to delete every document of the domain.
     */
    @Test
    public void clearAsksSolrToDeleteEveryDocumentOfTheDomain() throws Exception {
        final List<String> updates = new ArrayList<String>();
        HttpServer solr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        solr.createContext("/solr", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                updates.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                NamedList header = new NamedList();
                header.add("status", 0);
                NamedList answer = new NamedList();
                answer.add("responseHeader", header);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new JavaBinCodec().marshal(answer, out);
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
                exchange.close();
            }
        });
        solr.start();
        IssueTypeObject options = admin.sandbox.getIssueTypeObject();
        Util.setClientMode(true);
        try {
            // System > Documents, Edit Mode: Use Solr for doc searches, its address; Save
            admin.sandbox.lock(137438953472L, 137438953472L, 0, false);
            options.setCustomIcons(true);
            options.setIconName("http://127.0.0.1:" + solr.getAddress().getPort() + "/solr");
            options.save(false);
            admin.sandbox.unlock(137438953472L);

            SolrRequestProcessor.clearDocumentsInSolr("*");
            assertTrue(updates.toString(), updates.get(0).contains("<query>fid:(*) AND domain:"
                    + Client.getRequestHeader().getConnParam().getDomainPath() + "</query>"));
        } finally {
            admin.sandbox.lock(137438953472L, 137438953472L, 0, false);
            options.setCustomIcons(false);
            options.save(false);
            admin.sandbox.unlock(137438953472L);
            Util.setClientMode(false);
            solr.stop(0);
        }
    }
}
