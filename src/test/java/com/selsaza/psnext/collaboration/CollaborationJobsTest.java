/*
 * Drives issue, post and document jobs through the sandbox's shared `CollaborationDataCache` for
 * one logged-in administrator, and re-logs in between steps to check what was persisted.
 * Sub-rights 67 and 68 are added to the client's in-memory rights before each test and again after
 * every `logInAgain`. Document tests write real files into a temporary directory and switch client
 * mode on only around each check-out or check-in dialog call. Some checks read the server's
 * storage directly, either by loading attachment records or by opening a database connection built
 * from the servlet's configuration. Every test uses its own issue titles and file names, because
 * `find` returns the first match in a tree shared by all tests.
 */
package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.DBResult;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportInputField;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Collaboration and Documents workspaces' jobs through the data cache their views share, for a
 * user whose role grants global organization-based document and issue access: an issue of the
 * organization with its posts, and a document added, checked out and in, with its history; each
 * shows again after a new log-in.
 */
public class CollaborationJobsTest {

    /**
     * One client session serves every test in the class, so data saved by one test is still in the
     * trees that later tests read.
     */
    static LoggedInClient admin;
    static File dir;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("collabjobs");
        dir = Files.createTempDirectory("collabfiles").toFile();
    }

    @AfterClass
    public static void clientModeOff() {
        // Resets client mode in case a test failed between switching it on and off, since those
        // calls are not wrapped in try/finally.
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    /** What a role with global organization-based document and issue access (sub-rights 67, 68) gives. */
    static void grantOrganizationAccess() {
        BitSet rights = new BitSet();
        rights.set(67);
        rights.set(68);
        // The grant goes to both the session's current rights and the user object's rights, so
        // code reading either one sees the sub-rights.
        Client.getCurrentUserRights().addSecondaryRights(rights);
        Client.getCurrentUser().getRights().addSecondaryRights(rights);
    }

    /** The cache with its trees read afresh from the server. */
    static CollaborationDataCache cache(boolean docs) {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        // `docs` is true for the document tests and false for the issue tests; the trees are
        // reloaded from the server on every call.
        cache.loadTreeNodes(docs, null, null);
        return cache;
    }

    static ForumTreeNode organization(CollaborationDataCache cache) {
        // The document tree's root is used as the organization node for issues as well as
        // documents.
        return (ForumTreeNode) cache.documentTree.getRoot();
    }

    /**
     * Pre-order search that matches an issue title or a document's file name and returns null when
     * nothing matches. A document takes the name of the file last checked in, so `plan.txt` is
     * later found as `copy.txt`.
     */
    static ForumTreeNode find(ForumTreeNode node, String name) {
        if ((node.issue != null && name.equals(node.issue.getTitle()))
                || (node.file != null && name.equals(node.file.getFileName())))
            return node;
        for (Enumeration e = node.children(); e.hasMoreElements();) {
            ForumTreeNode found = find((ForumTreeNode) e.nextElement(), name);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Waits until a Posts view has shown the issue just selected: its redisplay (a timer task of
     * up to 400 ms, then the event thread) reads the issue anew, as it stands before a user posts.
     */
    static void afterRedisplay() throws Exception {
        // Sleeping 500 ms outlasts the redisplay's timer of up to 400 ms, and an empty
        // `invokeAndWait` returns only after the event thread has run the work queued before it.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    /** A post written to an issue as the reply action does once its dialog is posted. */
    static void reply(CollaborationDataCache cache, ForumTreeNode node, String subject, String text) throws Exception {
        // Waiting first means the Posts view has re-read the issue before its post count is raised
        // below.
        afterRedisplay();
        ForumMessage message = new ForumMessage();
        message.setId(Client.getNewIds(1));
        message.getPost().setAuthor(Client.getCurrentUser().getPersonName());
        message.getPost().setAuthorId(Client.getCurrentUser().getPersonID());
        // The body goes into the post's document, while `setText` holds the subject, which the
        // tests read back as the post's text.
        message.getPost().getDocument().insertString(0, text, null);
        message.setText(subject);
        // The thread key is what ties the post to the issue, so `loadPostsForNode` finds it after
        // a new log-in.
        message.setThreadId(node.issue.getThreadKey());
        message.setDate(new Date());
        message.getPost().setOrganizationId(1);
        // The raised count and the post are queued together and written by a single
        // `savePendingChanges`; for example, one reply gives a count of 1 and one loaded message.
        node.issue.setPostCount(node.issue.getPostCount() + 1L);
        cache.addPendingIssueUpdate(node.issue);
        cache.addPendingPostWrite(message.getPost());
        cache.savePendingChanges();
    }

    @Before
    public void access() {
        // Runs before each test, so every test starts with the organization sub-rights granted.
        grantOrganizationAccess();
    }

    @Test
    public void issuesAndTheirPostsShowAgainAfterANewLogIn() throws Exception {
        CollaborationDataCache cache = cache(false);
        ForumTreeNode organization = organization(cache);
        cache.selectNode(organization, false);
        // Selecting the organization makes it the target for new issues.
        assertEquals(organization, cache.getIssueTargetNode());
        IssueObject printer = cache.buildIssueForNode(cache.getIssueTargetNode());
        printer.setTitle("Printer jams");
        assertTrue(printer.save(admin.sandbox));
        IssueObject projector = cache.buildIssueForNode(cache.getIssueTargetNode());
        projector.setTitle("Projector is dark");
        assertTrue(projector.save(admin.sandbox));
        // `addIssueNode` gives the saved issue a tree node for `reply`. Only the printer issue
        // gets a post, so the projector issue's list must load empty.
        reply(cache, cache.addIssueNode(printer, organization, null), "Tray 2", "The paper sticks in tray 2.");

        admin.logInAgain();
        grantOrganizationAccess();
        cache = cache(false);
        ForumTreeNode node = find(organization(cache), "Printer jams");
        assertNotNull(node);
        assertNotNull(find(organization(cache), "Projector is dark"));
        cache.loadPostsForNode(node, true);
        assertEquals(1, node.messages_list.size());
        ForumMessage post = (ForumMessage) node.messages_list.get(0);
        assertEquals("Tray 2", post.getText());
        assertEquals("The paper sticks in tray 2.", post.getPost().getDocument().getText(0, post.getPost().getDocument().getLength()));
        ForumTreeNode other = find(organization(cache), "Projector is dark");
        cache.loadPostsForNode(other, true);
        assertEquals(0, other.messages_list.size());
    }

    @Test
    public void documentCheckedOutAndInKeepsItsHistory() throws Throwable {
        File plan = new File(dir, "plan.txt");
        Files.write(plan.toPath(), "first draft".getBytes());
        CollaborationDataCache cache = cache(true);
        cache.selectNode(organization(cache), true);
        ForumFile file = cache.buildFileForNode(cache.getDocumentTargetNode());
        // A non-null result means the file was stored as the new document's attachment.
        assertNotNull(ForumFileInsertDialog.saveAttachment(plan.getPath(), file, null));

        admin.logInAgain();
        grantOrganizationAccess();
        ForumTreeNode node = find(organization(cache(true)), "plan.txt");
        assertNotNull(node);
        File copy = new File(dir, "copy.txt");
        Util.setClientMode(true);
        // Check-out copies the current content to the given path and records the description
        // "editing" on the document.
        ForumCheckoutDialog.checkOut(new JPanel(), false, copy.getPath(), node.file, "editing", false);
        Util.setClientMode(false);
        assertEquals("first draft", new String(Files.readAllBytes(copy.toPath())));

        admin.logInAgain();
        grantOrganizationAccess();
        node = find(organization(cache(true)), "plan.txt");
        // After check-out the document is owned by the current user. The owner is 0 once the
        // document is checked back in, as checked later.
        assertEquals(Client.getCurrentUser().getPersonID(), node.file.getOwnerUserId());
        assertEquals("editing", node.file.getDescription());
        Files.write(copy.toPath(), "second draft, longer".getBytes());
        Util.setClientMode(true);
        // Checks in the file at `copy.txt` with the notes "reviewed", which adds a second version
        // and renames the document after that file.
        ForumCheckinDialog.checkIn(new JPanel(), false, copy.getPath(), node.file, "reviewed");
        Util.setClientMode(false);

        admin.logInAgain();
        grantOrganizationAccess();
        // The id is read from the node loaded before this log-in, so the comparison shows the
        // renamed node is the same document.
        long fileId = node.file.getFileId();
        CollaborationDataCache after = cache(true);
        node = find(organization(after), "copy.txt");
        assertEquals(fileId, node.file.getFileId());
        // `loadDocument` fills the version list: the first version is the original upload and the
        // second is the check-in.
        after.loadDocument(node, true);
        assertEquals(0L, node.file.getOwnerUserId());
        assertEquals(2, node.file.versions.size());
        ForumFileVersion first = (ForumFileVersion) node.file.versions.get(0);
        ForumFileVersion second = (ForumFileVersion) node.file.versions.get(1);
        assertEquals("reviewed", second.getNotes());
        // the history's Rollback and Purge refuse the current version by its number
        assertEquals(second.getVersion(), node.file.getLatestVersionId());
        // the history's "save as" of the first version, and the document opened at its current one
        File old = new File(dir, "old.txt");
        // The first version is read back by its binary file id and segment count, while the
        // current content is read through the document's sequence and file type.
        assertTrue(ForumAttachmentPanel.saveToFile("", first.getBinaryFileId(), first.getSegmentCount(), old));
        assertEquals("first draft", new String(Files.readAllBytes(old.toPath())));
        File current = new File(dir, "current.txt");
        assertTrue(ForumAttachmentPanel.saveToFile("", node.file.getSequence(), node.file.getFileType(), current));
        assertEquals("second draft, longer", new String(Files.readAllBytes(current.toPath())));
    }

    /**
     * The database upgrade's document versions step (ForumThreadCleanupR4.updateDocumentVersions)
     * makes the latest checked-in version of a document its current one.
     */
    @Test
    public void theVersionsUpgradeMakesTheLatestVersionCurrent() throws Throwable {
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        CollaborationDataCache cache = cache(true);
        cache.selectNode(organization(cache), true);
        assertNotNull(ForumFileInsertDialog.saveAttachment(notes.getPath(), cache.buildFileForNode(cache.getDocumentTargetNode()), null));
        admin.logInAgain();
        grantOrganizationAccess();
        ForumTreeNode node = find(organization(cache(true)), "notes.txt");
        File revised = new File(dir, "revised.txt");
        Files.write(revised.toPath(), "notes, revised".getBytes());
        Util.setClientMode(true);
        ForumCheckinDialog.checkIn(new JPanel(), false, revised.getPath(), node.file, "revised");
        Util.setClientMode(false);
        admin.logInAgain();
        grantOrganizationAccess();
        CollaborationDataCache after = cache(true);
        node = find(organization(after), "revised.txt");
        after.loadDocument(node, true);
        ForumFileVersion latest = (ForumFileVersion) node.file.versions.getLast();
        assertEquals("revised", latest.getNotes());

        // Finds the servlet's configuration by the key "localhost." + port + ".psnext" and opens a
        // database connection of its own, which the finally block closes.
        DBReqHeader header = PSServlet.getConfigData("localhost." + new URL(admin.url).getPort() + ".psnext").getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            ForumFileVersionCleanupR4 file = new ForumFileVersionCleanupR4();
            file.fileId = node.file.getFileId();
            // Runs the upgrade step for this document alone; it has to set `currentVersion` to the
            // internal id of the version just checked in.
            file.updateCurrentVersion(db);
            assertEquals(latest.getInternalId(), file.currentVersion);
        } finally {
            db.close2();
        }
    }

    /** The stored blocks of an attachment, read as the attachment panel reads them. */
    static List blocks(long attachmentId) {
        DBMetaData md = Client.getDatabase().getMetaData();
        // Loads every attachment record whose internal id column equals the given id; each record
        // returned is one stored block.
        DBResult result = WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.collaboration.ForumAttachment",
                "WHERE " + ForumAttachmentTable.internalIdColumn.getFullName(md) + " = " + attachmentId, "", 1);
        return (List) result.value;
    }

    /** Check In of a new file to a document: its stored blocks hold the size of that file. */
    @Test
    public void aCheckedInFileIsStoredWithItsSize() throws Throwable {
        File draft = new File(dir, "minutes.txt");
        Files.write(draft.toPath(), "draft".getBytes());
        CollaborationDataCache cache = cache(true);
        cache.selectNode(organization(cache), true);
        assertNotNull(ForumFileInsertDialog.saveAttachment(draft.getPath(), cache.buildFileForNode(cache.getDocumentTargetNode()), null));
        admin.logInAgain();
        grantOrganizationAccess();
        ForumTreeNode node = find(organization(cache(true)), "minutes.txt");
        File approved = new File(dir, "approved.txt");
        Files.write(approved.toPath(), "minutes as approved by the board".getBytes());
        Util.setClientMode(true);
        ForumCheckinDialog.checkIn(new JPanel(), false, approved.getPath(), node.file, "approved");
        Util.setClientMode(false);
        // The first stored block's size has to equal the checked-in file's length; it is looked up
        // by the document's sequence.
        assertEquals(approved.length(), ((ForumAttachment) blocks(node.file.getSequence()).get(0)).getFileSize());
    }

    /**
     * An attachment of two blocks taken off a post (the post panel passes its link's position, the
     * block count): no block of it stays stored.
     */
    @Test
    public void aRemovedAttachmentLeavesNoBlockStored() throws Throwable {
        File drawing = new File(dir, "drawing.bin");
        // 1,500,000 zero bytes, a size the next assertions expect to be stored as two blocks.
        Files.write(drawing.toPath(), new byte[1500000]);
        ForumAttachment attachment = new ForumAttachment();
        attachment.setFile(drawing);
        attachment.setUploadDate(new Date());
        attachment.setAttachmentKey(Client.generateKey(1));
        assertTrue(CollaborationUtilities.saveAttachment(attachment, -1L, true));
        assertEquals(2, blocks(attachment.getAttachmentKey()).size());
        // Removal is given the attachment key and a block count of 2, matching the two blocks
        // counted just above.
        cache(false).removePendingAttachment(attachment.getAttachmentKey(), 2);
        assertEquals(0, blocks(attachment.getAttachmentKey()).size());
    }

    @Test
    public void aDocumentWithoutAFileIsNotAdded() throws Exception {
        // The count is taken from a fresh tree read, so the comparison at the end shows nothing
        // reached the server.
        int before = documentCount(cache(true));
        CollaborationDataCache cache = cache(true);
        cache.selectNode(organization(cache), true);
        ForumFile file = cache.buildFileForNode(cache.getDocumentTargetNode());
        // Tries an empty path and a path to a file that was never written. Each must either return
        // null or throw `ExtException`, and neither may add a document.
        for (String path : new String[] { "", new File(dir, "missing.txt").getPath() }) {
            try {
                assertNull(ForumFileInsertDialog.saveAttachment(path, file, null));
            } catch (ExtException e) {
                // refused without a window to show it in
            }
        }
        assertEquals(before, documentCount(cache(true)));
    }

    /** The New Issue dialog's form: the issue's fields at their places, each labelled with its name. */
    @Test
    public void theNewIssueFormShowsTheIssueFieldsWithTheirNames() {
        Util.setClientMode(true);
        ExtIterator forms = admin.sandbox.masterReportIterator(17, 64L, true);
        forms.reset();
        // Takes the first form listed for these arguments and lays out a duplicate of it.
        MasterReport form = ((TemplateSetup.TemplateMasterReport) forms.next()).duplicate(admin.sandbox);
        MasterReport.ReportPanel panel = new MasterReport.ReportPanel(true);
        panel.setReport(form, new FieldIteratorProvider(admin.sandbox, 64L));
        Util.setClientMode(false);
        Dimension size = panel.getPreferredSize();
        // The size check shows the panel laid out the form's fields.
        assertTrue(size.width > 400 && size.height > 100);
        // The form's first generator is the title input, and its label is formatted against the
        // sandbox's root object.
        ReportInputField title = (ReportInputField) form.getGenerators(admin.sandbox).get(0);
        assertEquals("Title:", title.cell.labelField.formatData(admin.sandbox,
                (FieldDataProvider) admin.sandbox.getRootObject(), null, null, null));
    }

    static int documentCount(CollaborationDataCache cache) {
        int count = 0;
        // Walks every node under the organization, the root included, and counts those that carry
        // a file.
        for (Enumeration e = organization(cache).depthFirstEnumeration(); e.hasMoreElements();)
            if (((ForumTreeNode) e.nextElement()).file != null)
                count++;
        return count;
    }
}
