package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.StaticContainer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
}
