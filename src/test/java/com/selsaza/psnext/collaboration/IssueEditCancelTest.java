package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing an issue from the Collaboration workspace: the edit dialog's title field writes the
 * issue at once, so clearing the title and pressing Cancel must leave the issue and its stored
 * title as they were.
 */
public class IssueEditCancelTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        admin = LoggedInClient.start("issueeditcancel");
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void aCancelledIssueEditKeepsTheStoredTitle() throws Exception {
        CollaborationIssuesTest.admin = admin;
        CollaborationIssuesTest.newIssue("Gate jams");
        admin.logInAgain();
        CollaborationDataCache cache = admin.sandbox.getCollaborationDataCache();
        ForumTreeNode node = CollaborationJobsTest.find(CollaborationIssuesTest.openedOrganization(), "Gate jams");
        IssueObject issue = node.issue;
        issue.copyFrom(CollaborationUtilities.lockIssue(issue));
        ForumNewIssueDialog dialog = new ForumNewIssueDialog(cache.getIssueTargetNode(), issue, node);
        // what the title field does when the title is cleared (IssueObject.TitleField.storeData)
        issue.setTitle("");
        issue.lockAndUpdateImmediate(admin.sandbox, null);
        dialog.onCancel(null);
        CollaborationUtilities.unlockThread(issue);
        assertEquals("Gate jams", issue.getTitle());

        admin.logInAgain();
        assertNotNull(CollaborationJobsTest.find(CollaborationIssuesTest.openedOrganization(), "Gate jams"));
    }
}
