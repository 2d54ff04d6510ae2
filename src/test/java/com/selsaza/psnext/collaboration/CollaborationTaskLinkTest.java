package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues of a published project linked to its tasks, as the Collaboration workspace lists them:
 * under the task's row, and again under the project once unlinked; the current item's level as the
 * details panels read it; a project read on the documents side keeps its issues side.
 */
public class CollaborationTaskLinkTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("collabtasklink");
        CollaborationIssuesTest.admin = admin;
    }

    @AfterClass
    public static void release() {
        StaticContainer.clearExclusiveContainer();
    }

    /** A project with the given tasks, saved and published as File > Save and Publish leave it. */
    static Project publishProjectWithTasks(String name, String... taskNames) throws Exception {
        Sandbox sandbox = admin.sandbox;
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        try {
            Project project = new Project(sandbox, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sandbox.getOpenProjects().add(project);
            sandbox.addProject(4L, project);
            project.setName6(name);
            for (String taskName : taskNames) {
                Task task = new Task(sandbox, project);
                project.addTask(task);
                sandbox.getTaskFields().nameField.putData(sandbox, task, taskName, (Slot) null, (FieldFormat) null);
                task.markModified();
            }
            assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, 4L));
            PublishAction publish = new PublishAction(sandbox);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
            return project;
        } finally {
            Util.setClientMode(false);
        }
    }

    /** The project's node in the issues tree, read on one side as the grid reads it when opened. */
    static ForumTreeNode openedProject(String name, boolean docs) {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.refreshTrees();
        ForumTreeNode project = CollaborationIssuesTest.findProject((ForumTreeNode) cache.issueTree.getRoot(), name);
        cache.loadChildren(project, docs);
        return project;
    }

    static ForumTreeNode taskNode(ForumTreeNode project, String name) {
        for (Enumeration e = project.children(); e.hasMoreElements();) {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if (child.isTask && name.equals(child.task.name))
                return child;
        }
        return null;
    }

    /** A row of a view for node: a copy of it under copies of its ancestors, as a grid holds it. */
    static ForumTreeNode viewRow(ForumTreeNode node) {
        ForumTreeNode row = new ForumTreeNode(node);
        ForumTreeNode child = row;
        for (ForumTreeNode parent = (ForumTreeNode) node.getParent(); parent != null; parent = (ForumTreeNode) parent.getParent()) {
            ForumTreeNode copy = new ForumTreeNode(parent);
            copy.add(child);
            child = copy;
        }
        return row;
    }

    /** An issue of the Entire Organization moved to the project, as Tools > Move Collaboration does. */
    static ForumTreeNode issueInProject(String title, String project) throws Exception {
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.setUpToDate(false);
        CollaborationIssuesTest.newIssue(title);
        ForumTreeNode organization = CollaborationIssuesTest.organization();
        cache.loadChildren(organization, false);
        List moved = Collections.singletonList(new ForumTreeNode(CollaborationJobsTest.find(organization, title)));
        ForumTreeNode target = openedProject(project, false);
        CollaborationMigrationDialog.moveItems(cache, false, moved, target);
        assertTrue(cache.moveNodes(2, moved, target, false, true, null));
        return CollaborationJobsTest.find(target, title);
    }

    /**
     * Link To Task saves the task on the issue; after a new log-in the issue is listed under the
     * task's row of the project, and Search finds it with its project and task. Unlink From Task
     * puts it back under the project itself.
     */
    @Test
    public void anIssueLinkedToATaskIsListedUnderTheTaskUntilItIsUnlinked() throws Exception {
        publishProjectWithTasks("Dam", "Pour", "Cure");
        ForumTreeNode issue = issueInProject("Crack in wall", "Dam");
        long pour = 0;
        for (Object task : Client.getTaskManager().getTaskList(CollaborationIssuesTest.findProject(
                (ForumTreeNode) admin.sandbox.getCollaborationDataCache().issueTree.getRoot(), "Dam").dataId))
            if ("Pour".equals(((BasicTask) task).name))
                pour = ((BasicTask) task).internalId;
        assertTrue(pour > 0);
        // what the link dialog's OK leads to: the task saved on the selected issue
        issue.issue.setTaskId(pour);
        ArrayList items = new ArrayList();
        items.add(issue.issue);
        assertFalse(CollaborationUtilities.updateObjectList(items, "", false).changed);

        admin.logInAgain();
        ForumTreeNode dam = openedProject("Dam", false);
        assertNull(taskNode(dam, "Cure"));
        ForumTreeNode linked = CollaborationJobsTest.find(taskNode(dam, "Pour"), "Crack in wall");
        assertNotNull(linked);

        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        // Search > Issues names the project and the task of the hit
        List hits = new ForumIssueSearchPanel(null, cache).findIssues("crack", false);
        assertEquals(1, hits.size());
        assertEquals("Dam", ((ForumThreadSearchResult) hits.get(0)).getProjectName());
        assertEquals("Pour", ((ForumThreadSearchResult) hits.get(0)).taskName);

        cache.selectNode(linked, false);
        assertTrue(cache.issueMoveFlag);
        cache.handleTaskUnlink(null, null, false);
        admin.logInAgain();
        dam = openedProject("Dam", false);
        assertNull(taskNode(dam, "Pour"));
        assertNotNull(CollaborationJobsTest.find(dam, "Crack in wall"));
    }

    /** Tools > Move Collaboration to a task: the issue shows under the task's row at once. */
    @Test
    public void anIssueMovedToATaskIsListedUnderTheTaskAtOnce() throws Exception {
        publishProjectWithTasks("Rig", "Build proto");
        ForumTreeNode issue = issueInProject("Valve leak", "Rig");
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode target = new ForumTreeNode();
        for (Object task : Client.getTaskManager().getTaskList(openedProject("Rig", false).dataId))
            if ("Build proto".equals(((BasicTask) task).name)) {
                // a task row of the move dialog's tree (ForumMigrateHierarchyTree)
                target.isTask = true;
                target.task = (BasicTask) task;
                target.setDataId(((BasicTask) task).internalId);
            }
        List moved = Collections.singletonList(new ForumTreeNode(issue));
        CollaborationMigrationDialog.moveItems(cache, false, moved, target);
        assertTrue(cache.moveNodes(2, moved, target, false, true, null));
        ForumTreeNode rig = CollaborationIssuesTest.findProject((ForumTreeNode) cache.issueTree.getRoot(), "Rig");
        assertNotNull(CollaborationJobsTest.find(taskNode(rig, "Build proto"), "Valve leak"));
    }

    /**
     * Tasks indented under others, saved and published: the move dialog's tree (Tools > Move
     * Documents) hangs each under its own task when the project is expanded.
     */
    @Test
    public void aSubtaskIsListedUnderItsTaskInTheMoveTree() throws Exception {
        Project harbour = publishProjectWithTasks("Harbour", "Pier", "Deck", "Quay", "Piles");
        harbour.indent(new CollectionExtIterator(Arrays.asList(harbour.getTaskList().get(1), harbour.getTaskList().get(3))));
        Util.setClientMode(true);
        try {
            assertTrue(SaveAction.saveProject(harbour, admin.sandbox.getSession().getProjectMRUList(), false, 4L));
            PublishAction publish = new PublishAction(admin.sandbox);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, harbour.getInternalId(), 1));
            assertEquals("", publish.getCommand().execute(admin.sandbox, publish, selected, selected));
        } finally {
            Util.setClientMode(false);
        }
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        cache.setUpToDate(false);
        ForumTreeNode project = openedProject("Harbour", true);
        new ForumMigrateHierarchyTree(cache, new ExtJButton(), cache.issueTree, true, 23).loadChildNodes(project);
        assertNull(taskNode(project, "Piles"));
        assertNotNull(taskNode(taskNode(project, "Pier"), "Deck"));
        assertNotNull(taskNode(taskNode(project, "Quay"), "Piles"));
    }

    /** An issue of a project, linked to no task, names the project as its parent. */
    @Test
    public void anIssueOfAProjectNamesTheProjectAsItsParent() throws Exception {
        publishProjectWithTasks("Sluice");
        ForumTreeNode issue = issueInProject("Seal worn", "Sluice");
        assertEquals(0, issue.issue.getTaskId());
        Sandbox sandbox = admin.sandbox;
        assertEquals("Sluice", new IssueObject.ThreadParentField(sandbox).fetchData(sandbox, issue.issue, null).toString());
    }

    /** The details panels read the user's level on the current item from its node. */
    @Test
    public void theCurrentIssueCarriesTheAuthorsLevel() throws Exception {
        publishProjectWithTasks("Weir");
        ForumTreeNode issue = issueInProject("Gauge stuck", "Weir");
        admin.sandbox.getCollaborationDataCache().selectNode(issue, false);
        assertTrue(admin.sandbox.getCollaborationDataCache().getIssueNode().getAccessLevel(false) >= 3);
    }

    /**
     * A project read on the documents side first still opens on the issues side: it keeps the
     * placeholder of that side, which the documents side no longer shows.
     */
    @Test
    public void aProjectReadForDocumentsStillOpensForIssues() throws Exception {
        publishProjectWithTasks("Lock");
        issueInProject("Gate slow", "Lock");
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode lock = openedProject("Lock", true);
        boolean placeholder = false;
        for (Enumeration e = lock.children(); e.hasMoreElements();)
            placeholder |= ((ForumTreeNode) e.nextElement()).isDummy();
        assertTrue(placeholder);
        ForumTreeNode documentsRow = viewRow(lock);
        cache.loadChildren(documentsRow, true);
        for (Enumeration e = documentsRow.children(); e.hasMoreElements();)
            assertFalse(((ForumTreeNode) e.nextElement()).isDummy());

        ForumTreeNode issuesRow = viewRow(lock);
        cache.loadChildren(issuesRow, false);
        assertNotNull(CollaborationJobsTest.find(issuesRow, "Gate slow"));
    }
}
