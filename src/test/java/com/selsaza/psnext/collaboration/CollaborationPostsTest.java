package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts of an issue as their writer meets them in the Posts view (the Edit button goes to the
 * post's writer, also after a new log-in), a new document of the Entire Organization without a
 * type, and the issue filter set from the Collaboration toolbar.
 */
public class CollaborationPostsTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("collabposts");
        CollaborationIssuesTest.admin = admin;
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    /** A post as ForumMessageEditDialog leaves it: the writer's person id goes in as its parent id. */
    static ForumMessage post(ForumTreeNode node, long writerId, String subject) throws Exception {
        CollaborationJobsTest.afterRedisplay();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumMessage message = new ForumMessage();
        message.setId(Client.getNewIds(1));
        message.setParentId(writerId);
        message.getPost().setAuthor(Client.getCurrentUser().getPersonName());
        message.getPost().getDocument().insertString(0, subject + ".", null);
        message.setText(subject);
        message.setThreadId(node.issue.getThreadKey());
        message.setDate(new Date());
        message.getPost().setOrganizationId(1);
        node.issue.setPostCount(node.issue.getPostCount() + 1L);
        cache.addPendingIssueUpdate(node.issue);
        cache.addPendingPostWrite(message.getPost());
        cache.savePendingChanges();
        return message;
    }

    /** View > Posts on the issue the cache shows, as CollaborationIssuesTest opens it. */
    static CollaborationPostsView openPosts(String title) throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.showNode(CollaborationJobsTest.find(CollaborationIssuesTest.openedOrganization(), title), false);
        CollaborationComponent tab = new CollaborationComponent();
        admin.sandbox.setActiveTab(tab.getTabId());
        tab.saveState();
        ((CollaborationComponent.PostsViewAction) tab.itemMap.get(ExtActionIDs.actionId201))
                .actionPerformed(new ActionEvent(tab, 0, "Posts"));
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        ExtIterator cargos = tab.mainPanel.cargoIterator();
        for (cargos.reset(); cargos.hasNext();) {
            Cargo cargo = (Cargo) cargos.next();
            if (cargo.getComponent() instanceof CollaborationPostsView)
                return (CollaborationPostsView) cargo.getComponent();
        }
        return null;
    }

    /**
     * The writer of a post gets its Edit button in the Posts view after a new log-in; a post of
     * another person gets Reply and Delete (full access) but no Edit.
     */
    @Test
    public void theWriterOfAPostMayEditItAfterANewLogIn() throws Exception {
        IssueObject issue = CollaborationIssuesTest.newIssue("Pump leak");
        ForumTreeNode node = admin.sandbox.getCollaborationDataCache().addIssueNode(issue,
                CollaborationIssuesTest.organization(), null);
        long me = Client.getCurrentUser().getPersonID();
        ForumMessage mine = post(node, me, "Seal worn");
        assertEquals(me, mine.getThreadId());

        admin.logInAgain();
        CollaborationPostsView posts = openPosts("Pump leak");
        assertNotNull(posts);
        assertEquals(1, posts.messagePanels.size());
        ForumMessagePanel first = (ForumMessagePanel) posts.messagePanels.get(0);
        assertEquals(4, first.mode);
        assertEquals("Seal worn", first.message.getText());
        assertTrue(first.canEdit);
        assertEquals(mine.getId(), first.message.getId());

        ForumMessage others = new ForumMessage();
        others.setParentId(me + 1000);
        others.setText("Pump replaced");
        others.setDate(new Date());
        ForumMessagePanel second = posts.scrollablePanel.addMessagePanel(others, false);
        assertFalse(second.canEdit);
        assertTrue(second.canReply && second.canDelete);
    }

    /**
     * After a new log-in the Issues grid that View > Issues docks opens the Entire Organization,
     * its Issues and an issue with a post, and selects the issue: the row under it is its post.
     */
    @Test
    public void theIssuesGridShowsThePostOfAnOpenedSelectedIssue() throws Exception {
        Assume.assumeFalse(headless);
        IssueObject issue = CollaborationIssuesTest.newIssue("Bearing seized");
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        post(cache.addIssueNode(issue, CollaborationIssuesTest.organization(), null), Client.getCurrentUser().getPersonID(), "Bearing replaced");

        admin.logInAgain();
        CollaborationComponent tab = new CollaborationComponent();
        admin.sandbox.setActiveTab(tab.getTabId());
        tab.saveState();
        ((CollaborationComponent.IssuesViewAction) tab.itemMap.get(ExtActionIDs.actionId197))
                .actionPerformed(new ActionEvent(tab, 0, "Issues"));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        CollaborationGrid grid = null;
        ExtIterator cargos = tab.mainPanel.cargoIterator();
        for (cargos.reset(); cargos.hasNext();) {
            Cargo cargo = (Cargo) cargos.next();
            if (cargo.getComponent() instanceof CollaborationIssuesView)
                grid = ((CollaborationIssuesView) cargo.getComponent()).issuesGrid;
        }
        int row = 0;
        for (int step = 0; step < 3; step++) {
            for (row = 0; row < grid.topicTree.nodeCount; row++) {
                ForumTreeNode node = grid.topicTree.getNodeAt(row);
                if (step == 0 ? node.isOrganization : step == 1 ? node.isIssuesFolder
                        : node.issue != null && "Bearing seized".equals(node.issue.getTitle()))
                    break;
            }
            grid.canExpandRow(row, 0);
        }
        grid.setFocusCell(row, 0);
        ForumTreeNode post = grid.topicTree.getNodeAt(row + 1);
        assertTrue(post.isPost);
        assertEquals(grid.topicTree.getNodeAt(row), post.getParent());
    }

    /**
     * View > Posts while the Issues grid's current row is the Entire Organization (neither an
     * issue nor a file): the shown view redisplays with no post and no exception.
     */
    @Test
    public void thePostsViewOfTheOrganizationRowRedisplays() throws Exception {
        Assume.assumeFalse(headless);
        CollaborationIssuesTest.newIssue("Quay lights");
        admin.logInAgain();
        final CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        final ForumTreeNode organization = CollaborationIssuesTest.openedOrganization();
        final CollaborationPostsView posts = new CollaborationPostsView(cache, new CollaborationComponent(), false);
        final JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                cache.setCurrentNode(organization, false);
                frame.add(posts);
                frame.setSize(800, 600);
                frame.setVisible(true);
            });
            SwingUtilities.invokeAndWait(() -> posts.redisplay(-1, true, null));
        } finally {
            frame.dispose();
        }
        assertEquals(0, posts.messagePanels.size());
    }

    /** A post deleted as the Posts view's Delete button deletes it stays deleted after a new log-in. */
    @Test
    public void aDeletedPostIsGoneAfterANewLogIn() throws Exception {
        IssueObject issue = CollaborationIssuesTest.newIssue("Shift handover");
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode node = cache.addIssueNode(issue, CollaborationIssuesTest.organization(), null);
        long me = Client.getCurrentUser().getPersonID();
        post(node, me, "Night shift notes");
        ForumMessage reply = post(node, me, "Pump 3 checked");

        // ForumMessagePanel.deleteMessage after its confirmation, on the issue path
        issue.setPostCount(issue.getPostCount() - 1L);
        cache.deletePostFromTree(reply.getPost());
        cache.addPendingIssueUpdate(issue);
        cache.fireSaveEvent();

        admin.logInAgain();
        CollaborationPostsView posts = openPosts("Shift handover");
        assertEquals(1, posts.messagePanels.size());
        assertEquals("Night shift notes", ((ForumMessagePanel) posts.messagePanels.get(0)).message.getText());
    }

    /** A saved post's text goes into the search table under the post, lower-cased, as the Body search reads it. */
    @Test
    public void aSavedPostFillsTheSearchTable() throws Exception {
        IssueObject issue = CollaborationIssuesTest.newIssue("Bearing noise");
        ForumTreeNode node = admin.sandbox.getCollaborationDataCache().addIssueNode(issue,
                CollaborationIssuesTest.organization(), null);
        ForumMessage message = post(node, Client.getCurrentUser().getPersonID(), "Gasket worn");
        CollaborationDatabaseOperationResult result = CollaborationUtilities.loadSearchFragments(message.getPost(), null);
        assertFalse(result.changed);
        assertEquals(1, ((java.util.List) result.data).size());
    }

    /** A post of an organization issue is found by its id, as a link to the post finds it. */
    @Test
    public void aPostOfAnOrganizationIssueIsFoundByItsId() throws Exception {
        IssueObject issue = CollaborationIssuesTest.newIssue("Gate hinge");
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumMessage message = post(cache.addIssueNode(issue, CollaborationIssuesTest.organization(), null),
                Client.getCurrentUser().getPersonID(), "Hinge oiled");
        ForumPostSearchResult found = cache.getSearchHandler().findPostSearchResult(message.getId(), false);
        assertNotNull(found);
        assertEquals(1L, found.getOrgId());
    }

    /** The search dialog's third Search By choice on posts names the title or the body. */
    @Test
    public void theSearchOffersTitleOrBodyOfPost() throws Exception {
        ForumGeneralSearchPanel panel = new ForumGeneralSearchPanel(null, admin.sandbox.getCollaborationDataCache(), false);
        panel.populateSearchBy(1);
        assertEquals("Title or body of post", panel.searchByCombo.getItemAt(2));
    }

    /** Filter: Title contains "Pump" keeps Pump leak and hides Valve stuck; Filter Off shows both. */
    @Test
    public void theIssueFilterKeepsTheMatchingIssuesAndFilterOffRestoresAll() throws Exception {
        CollaborationIssuesTest.newIssue("Pump noise");
        CollaborationIssuesTest.newIssue("Valve stuck");
        admin.logInAgain();
        ForumTreeNode organization = CollaborationIssuesTest.openedOrganization();
        assertNotNull(CollaborationJobsTest.find(organization, "Valve stuck"));
        InstanceState.FilterManager filters = new CollaborationComponent().getInstanceState().createFilterManager(17);
        FieldListProvider fields = Util.getInstance().getIssueFilterFields();
        FilterField filter = new FilterField(admin.sandbox, fields.getFieldDataProviderId(), -1, 4, FieldDataOperator.getDefault());
        assertTrue(filter.tryParse(admin.sandbox, fields, "(Title contains \"Pump\")"));
        assertFalse(filter.tryParse(admin.sandbox, fields, "(Title contains Pump)"));
        assertTrue(filter.tryParse(admin.sandbox, fields, "(Title contains \"Pump\")"));
        filters.getFilters(64L).add(filter);

        ForumTreeNode shown = organization.buildTree(23, null, null, null, filters, null, null);
        assertNotNull(CollaborationJobsTest.find(shown, "Pump noise"));
        assertEquals(null, CollaborationJobsTest.find(shown, "Valve stuck"));

        filters.getFilters(64L).clear();
        shown = organization.buildTree(23, null, null, null, filters, null, null);
        assertNotNull(CollaborationJobsTest.find(shown, "Pump noise"));
        assertNotNull(CollaborationJobsTest.find(shown, "Valve stuck"));
    }

    /** Set Filter with no toolbar button of its own: refreshing its state keeps it enabled. */
    @Test
    public void theSetFilterActionWithoutAButtonStaysEnabled() throws Exception {
        ExtAction filter = (ExtAction) new CollaborationComponent().itemMap.get(ExtActionIDs.actionId216);
        assertNull(filter.getButton());
        filter.applyEnabled(filter);
        assertTrue(filter.isEnabled());
    }

    /** A post whose body has one red word: the words after it are shown without that colour. */
    @Test
    public void theWordsAfterARedWordOfAPostAreNotRed() throws Exception {
        ExtForumPostDocument body = new ExtForumPostDocument();
        body.setHtml("<html><body><p><font style=\"color: #ff0000\">Leak</font> fixed today</p></body></html>", false);
        String text = body.getText(0, body.getLength());
        assertEquals("Leak fixed today", text.trim());
        assertNull(body.getCharacterElement(text.indexOf("fixed")).getAttributes().getAttribute(StyleConstants.Foreground));
    }
}
