package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.NewPostAction;

/**
 * The Collaboration workspace's issues as the domain's administrator meets them, with the rights
 * and organization access lists a new domain gives (no global organization rights added): an
 * issue of the Entire Organization is listed again after a new log-in, opens to its author with
 * full access, and is edited and unlocked.
 */
public class CollaborationIssuesTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("collabissues");
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    static ForumTreeNode organization() {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        return (ForumTreeNode) cache.documentTree.getRoot();
    }

    static IssueObject newIssue(String title) {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.selectNode(organization(), false);
        IssueObject issue = cache.buildIssueForNode(cache.getIssueTargetNode());
        issue.setTitle(title);
        assertTrue(issue.save(admin.sandbox));
        return issue;
    }

    /** The organization node opened in the issues view after a new log-in, as its grid opens it. */
    static ForumTreeNode openedOrganization() {
        ForumTreeNode organization = organization();
        assertTrue(organization.isCollaborationVisible(false));
        admin.sandbox.getCollaborationDataCache().loadChildren(organization, false);
        return organization;
    }

    @Test
    public void organizationIssuesAreListedAfterANewLogIn() throws Exception {
        newIssue("Boiler pressure low");
        newIssue("Door sticks");

        admin.logInAgain();
        ForumTreeNode organization = openedOrganization();
        assertNotNull(CollaborationJobsTest.find(organization, "Boiler pressure low"));
        assertNotNull(CollaborationJobsTest.find(organization, "Door sticks"));
    }

    @Test
    public void theAuthorOfANewIssueHasFullAccessToIt() throws Exception {
        newIssue("Window cracked");

        admin.logInAgain();
        ForumTreeNode node = CollaborationJobsTest.find(openedOrganization(), "Window cracked");
        assertEquals(2, node.issue.getStatus());
        assertTrue(node.issue.getAccessLevel() >= 3);
        assertTrue(node.issue.canEdit());
    }

    @Test
    public void anIssueEditedInPlaceIsUnlockedWithoutError() throws Exception {
        IssueObject issue = newIssue("Lamp flickers");
        IssueObject locked = CollaborationUtilities.lockIssue(issue);
        issue.copyFrom(locked);
        issue.setTitle("Lamp flickers in hall");
        // the title field's immediate update, which lets the lock go (ForumNewIssueDialog's field)
        issue.lockAndUpdateImmediate(admin.sandbox, null);
        PersistentObject.RemoteSaveSession session = issue.beginRemoteSave(Client.getSession(), Client.getDBReqHeader(), false, null);
        issue.remoteUnlock(session);
        List errors = issue.endRemoteSave(session);
        assertTrue(errors.toString(), errors.isEmpty());

        admin.logInAgain();
        ForumTreeNode node = CollaborationJobsTest.find(openedOrganization(), "Lamp flickers in hall");
        assertNotNull(node);
        assertFalse(node.issue.getInternalLock() > 0);
    }

    /**
     * Two posts to a topic, read in a new log-in by the Posts view that View > Posts docks into the
     * shown Collaboration tab, whose tool bar offers New Post.
     */
    @Test
    public void thePostsViewOpenedFromTheViewMenuListsATopicsPosts() throws Exception {
        IssueObject topic = newIssue("Lunch menu");
        ForumTreeNode node = admin.sandbox.getCollaborationDataCache().addIssueNode(topic, organization(), null);
        CollaborationJobsTest.reply(admin.sandbox.getCollaborationDataCache(), node, "Monday soup", "Tomato soup.");
        CollaborationJobsTest.reply(admin.sandbox.getCollaborationDataCache(), node, "Friday fish", "Fish and chips.");

        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.showNode(CollaborationJobsTest.find(openedOrganization(), "Lunch menu"), false);
        CollaborationComponent tab = new CollaborationComponent();
        assertTrue(tab.itemMap.get(ExtActionIDs.COLLAB_REPLY) instanceof NewPostAction);
        admin.sandbox.setActiveTab(tab.getTabId());
        tab.saveState();
        ((CollaborationComponent.PostsViewAction) tab.itemMap.get(ExtActionIDs.actionId201))
                .actionPerformed(new ActionEvent(tab, 0, "Posts"));
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        CollaborationPostsView posts = null;
        ExtIterator cargos = tab.mainPanel.cargoIterator();
        for (cargos.reset(); cargos.hasNext();) {
            Cargo cargo = (Cargo) cargos.next();
            if (cargo.getComponent() instanceof CollaborationPostsView)
                posts = (CollaborationPostsView) cargo.getComponent();
        }
        assertNotNull(posts);
        assertEquals(2, posts.messagePanels.size());
        assertEquals("Friday fish", ((ForumMessage) cache.getIssueNode().messages_list.get(1)).getText());
    }

    /**
     * An issue with posts, opened after a new log-in, shows one post row per post in place of its
     * placeholder, each row carrying its post (the grid's icon and title read it).
     */
    @Test
    public void anOpenedIssueShowsARowPerPost() throws Exception {
        IssueObject topic = newIssue("Roof leaks");
        ForumTreeNode node = admin.sandbox.getCollaborationDataCache().addIssueNode(topic, organization(), null);
        CollaborationJobsTest.reply(admin.sandbox.getCollaborationDataCache(), node, "Bucket placed", "Under the skylight.");
        CollaborationJobsTest.reply(admin.sandbox.getCollaborationDataCache(), node, "Roofer called", "Comes on Monday.");

        admin.logInAgain();
        ForumTreeNode issue = CollaborationJobsTest.find(openedOrganization(), "Roof leaks");
        assertEquals(1, issue.getChildCount());
        admin.sandbox.getCollaborationDataCache().loadIssue(issue, false);
        assertEquals(2, issue.getChildCount());
        ForumTreeNode second = (ForumTreeNode) issue.getChildAt(1);
        assertTrue(second.isPost);
        assertEquals("Roofer called", second.getDisplayName(false));
        new ForumOutlineIconProvider().getExpandedIcon(second);
    }

    /** A project saved in the planner and published, as NewAction, File > Save, Close and Publish leave it. */
    static Project publishProject(String name) throws Exception {
        Sandbox sandbox = admin.sandbox;
        Project project;
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        try {
            // NewAction.execute up to its dialog, then File > Save, Close and Publish
            project = new Project(sandbox, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sandbox.getOpenProjects().add(project);
            sandbox.addProject(4L, project);
            project.setName6(name);
            assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, 4L));
            CloseAction close = new CloseAction(sandbox, 4L);
            close.getCommand().execute(sandbox, close, project, project);
            PublishAction publish = new PublishAction(sandbox);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        } finally {
            Util.setClientMode(false);
        }
        return project;
    }

    /**
     * Move To: a project saved and published in the planner is listed in the topic tree with the
     * administrator's full issue access, the level the move dialog asks of a target it opens.
     */
    @Test
    public void aPublishedProjectIsAMoveTargetWithFullAccess() throws Exception {
        publishProject("Harbour");

        ForumTopicTree tree = new ForumTopicTree(false);
        ForumTreeNode root = (ForumTreeNode) tree.getRoot();
        for (Object project : Client.getProjectCache().getProjects(false))
            tree.addProjectNode(root, (BasicProject) project, false, true, true);
        ForumTreeNode harbour = findProject(root, "Harbour");
        assertEquals("Harbour", harbour.getDisplayName(false));
        assertEquals(4, harbour.getAccessLevel(false));
    }

    static ForumTreeNode findProject(ForumTreeNode node, String name) {
        if (node.isProject && name.equals(node.getDisplayName(false)))
            return node;
        for (Enumeration e = node.children(); e.hasMoreElements();) {
            ForumTreeNode found = findProject((ForumTreeNode) e.nextElement(), name);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The published project's node in the issues tree of a new log-in, opened as the grid opens it. */
    static ForumTreeNode openedProject(String name) {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode project = findProject((ForumTreeNode) cache.issueTree.getRoot(), name);
        cache.loadChildren(project, false);
        return project;
    }

    /**
     * Move To: an issue moved to a published project is listed under the project's row (which
     * expands) after a new log-in, and moved back to the Entire Organization it is listed there
     * again and the project no longer counts it.
     */
    @Test
    public void anIssueMovedToAProjectAndBackIsListedUnderItsOwnerAfterANewLogIn() throws Exception {
        newIssue("Crane idle");
        publishProject("Quay");
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode quay = openedProject("Quay");
        assertFalse(quay.hasIssuesCollaboration());
        CollaborationMigrationDialog.moveItems(cache, false,
                Collections.singletonList(CollaborationJobsTest.find(openedOrganization(), "Crane idle")), quay);

        admin.logInAgain();
        quay = openedProject("Quay");
        assertTrue(quay.hasIssuesCollaboration());
        assertTrue(quay.getChildCount() > 0);
        ForumTreeNode moved = CollaborationJobsTest.find(quay, "Crane idle");
        assertNotNull(moved);
        ForumTreeNode organization = organization();
        admin.sandbox.getCollaborationDataCache().loadChildren(organization, false);
        assertNull(CollaborationJobsTest.find(organization, "Crane idle"));
        CollaborationMigrationDialog.moveItems(admin.sandbox.getCollaborationDataCache(), false,
                Collections.singletonList(moved), organization);

        admin.logInAgain();
        assertNotNull(CollaborationJobsTest.find(openedOrganization(), "Crane idle"));
        assertFalse(openedProject("Quay").hasIssuesCollaboration());
    }

    /**
     * Move To a project published after the issue trees were read: the moved issue leaves its
     * organization and is listed under the project at once, without a new log-in.
     */
    @Test
    public void anIssueMovedToANewlyPublishedProjectIsListedUnderItAtOnce() throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.setUpToDate(false);
        newIssue("Silt trap");
        publishProject("Sluice");
        ForumTreeNode organization = organization();
        cache.loadChildren(organization, false);
        ForumTopicTree targets = new ForumTopicTree(false);
        targets.populate(false, false, true, true, true);
        targets.loadOrganizations(false, true, true);
        ForumTreeNode sluice = findProject((ForumTreeNode) targets.getRoot(), "Sluice");
        List moved = Collections.singletonList(new ForumTreeNode(CollaborationJobsTest.find(organization, "Silt trap")));
        CollaborationMigrationDialog.moveItems(cache, false, moved, sluice);
        assertTrue(cache.moveNodes(2, moved, sluice, false, true, null));

        assertNotNull(CollaborationJobsTest.find(findProject((ForumTreeNode) cache.issueTree.getRoot(), "Sluice"), "Silt trap"));
        organization = organization();
        cache.loadChildren(organization, false);
        assertNull(CollaborationJobsTest.find(organization, "Silt trap"));
    }

    /** The grid columns of the view's preference, as the Issues (16) or Documents (15) view takes it. */
    static ForumGridPreference gridOf(DockableComponent tab, int index, long tabId) {
        ForumPreference.ForumPreferenceContainer container = new ForumPreference.ForumPreferenceContainer(null,
                tab.getInstanceState().createPreferenceManager(index, tabId));
        return container.getPreference().getGridPreference(admin.sandbox);
    }

    /**
     * The Issues and Documents grids show their columns again after the client is closed and
     * started anew: the columns stored on exit are kept when the stored grid is checked against
     * the sandbox's issue and document fields.
     */
    @Test
    public void theIssuesAndDocumentsGridsKeepTheirColumnsAfterANewLogIn() throws Exception {
        assertEquals(4, gridOf(new CollaborationComponent(), 16, 64L).getColumnCount());
        assertEquals(3, gridOf(new DocumentsComponent(), 15, 131072L).getColumnCount());
        admin.exit();

        admin.logInAgain();
        ForumGridPreference issues = gridOf(new CollaborationComponent(), 16, 64L);
        assertEquals(4, issues.getColumnCount());
        assertEquals("Title", issues.getColumnName(0));
        ForumGridPreference documents = gridOf(new DocumentsComponent(), 15, 131072L);
        assertEquals(3, documents.getColumnCount());
        assertEquals("File Name", documents.getColumnName(0));
    }

    /**
     * Search > Issues: the hit of an issue names its organization, type, responsible and open
     * status, and opening the hit selects the issue under its organization.
     */
    @Test
    public void anIssueFoundBySearchShowsItsDetailsAndOpens() throws Exception {
        newIssue("Gate hinge broken");
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        List hits = new ForumIssueSearchPanel(null, cache).findIssues("HINGE", false);
        assertEquals(1, hits.size());
        ForumSearchHitPanel hit = new ForumSearchHitPanel(cache);
        hit.showThreadHit((ForumThreadSearchResult) hits.get(0));
        String text = hit.textLabel.getText();
        assertTrue(text, text.contains("Entire Organization"));
        assertTrue(text, text.contains("Issue type: Standard"));
        assertTrue(text, text.contains("Responsible: Administrator"));
        assertTrue(text, text.contains("Status: Open"));

        hit.openHit();
        assertEquals("Gate hinge broken", cache.getIssueNode().issue.getTitle());
    }
}
