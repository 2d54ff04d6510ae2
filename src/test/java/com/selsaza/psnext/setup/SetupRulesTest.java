package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.MatrixLookupDefDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.layout.PersistentWorkspaceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.framework.layout.WorkspaceAllowedPanel;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the setup pages rest on: the built-in workspaces in a stored workspace record, the
 * lock a setup record is written under, the order of the user roles page's save actions, and the
 * enabling of panels that pass their state on to their children.
 */
public class SetupRulesTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("setuprules");
        Util.setClientMode(true);
    }

    @Test
    public void storedBuiltInWorkspacesAreNotAddedTwice() {
        Sandbox sandbox = new Sandbox();
        PersistentWorkspaceList list = sandbox.getWorkspaces();
        list.markLoaded(sandbox);
        int builtIn = list.getItemList().size();
        assertTrue(builtIn > 0);
        Workspace custom = new Workspace("Scheduling", 4L);
        custom.setInternalId(1000L);
        list.addWorkspace(custom);

        // the record as saved (built-in and custom workspaces) is read again: loaded, then completed
        PersistentWorkspaceList read = (PersistentWorkspaceList) list.clone();
        read.markLoaded(sandbox);
        assertEquals(builtIn + 1, read.getItemList().size());
        assertNotNull(read.getItemList().findByInternalId(1000L));
    }

    @Test
    public void aNewWorkspaceIsDeletableUntilARoleUsesIt() {
        Sandbox sandbox = new Sandbox();
        PersistentWorkspaceList list = sandbox.getWorkspaces();
        list.markLoaded(sandbox);
        Workspace inserted = new Workspace("Field Crew", 1L);
        inserted.setInternalId(-1L); // as WorkspaceSetup's Insert leaves it
        list.getItemList().add(0, inserted);
        Workspace second = new Workspace("Crew Pool", 1L);
        second.setInternalId(-1L);
        list.getItemList().add(1, second);
        Workspace stored = new Workspace("Crew Lead", 1L); // as read again after a save: its command holds id -1
        stored.setInternalId(500L);
        stored.getCommandList().set(0, new WFActionCmdInfo(2, new ParamDlg.SetComponentItem(1L, "Crew Lead", -1L, true), null));
        list.addWorkspace(stored);
        assertFalse(sandbox.isReferenced(inserted));
        assertFalse(sandbox.isReferenced(second));
        UserRoleObject role = new UserRoleObject();
        role.addWorkspace(inserted, 0);
        sandbox.getUserRoles().getItemList().add(role);
        assertTrue(sandbox.isReferenced(inserted));
        // the roles page holds its own copy of a stored workspace: the workspaces page's one is still refused
        Workspace copy = new Workspace("Crew Lead", 1L);
        copy.setInternalId(500L);
        assertFalse(sandbox.isReferenced(stored));
        role.addWorkspace(copy, 1);
        assertTrue(sandbox.isReferenced(stored));
    }

    /**
     * System > Workspaces, Copy (WorkspaceSetup.copyWorkspace clones the workspace): a command
     * whose Initialize box is cleared and Activate box ticked keeps both in the copy.
     */
    @Test
    public void aCopiedWorkspaceKeepsItsCommandsInitializeAndActivate() {
        Workspace original = new Workspace("Scheduling", 4L);
        WFActionCmdInfo command = new WFActionCmdInfo(2, new ParamDlg.SetComponentItem(4L, "Scheduling", -1L, false), null);
        command.setFlags(2); // WFActionCmdsPanel's Initialize column (bit 1) off, Activate column (bit 2) on
        original.getCommandList().add(command);
        Workspace copy = (Workspace) original.clone();
        assertEquals(2, copy.getCommandList().size());
        assertEquals(2, ((WFActionCmdInfo) copy.getCommandList().get(1)).getFlags());
    }

    @Test
    public void aSetupRecordIsWrittenUnderTheSessionsLock() throws Throwable {
        // written without a lock taken before: the save locks the record first
        WorkSchedule early = new WorkSchedule(admin.sandbox.getTimeZone(), "Early");
        admin.sandbox.getWorkScheduleList().insertSorted(early);
        admin.sandbox.endWorkScheduleEdit(false);
        Sandbox.PersistentWorkScheduleList calendars = admin.sandbox.getScheduleData();
        assertTrue(calendars.isLockedByCurrentUser());
        // leaving edit mode releases it
        admin.sandbox.closeWorkSchedules(false);
        assertFalse(calendars.isLockedByCurrentUser());

        // another user holds the record: the save is refused
        DBReqHeader h = PSServlet.getConfigData("localhost." + new URL(admin.url).getPort() + ".psnext").getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        PreparedStatement lock = db.getConnection().prepareStatement("UPDATE " + db.getTableNameFor(db.getMetaData(), SetUpTableDef.typeColumn)
                + " SET " + db.getMetaData().enquote("InternalLock") + " = ? WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = ?");
        lock.setLong(1, 99L);
        lock.setString(2, calendars.getType());
        assertEquals(1, lock.executeUpdate());
        try {
            admin.sandbox.endWorkScheduleEdit(true);
            fail("the record is locked by another user");
        } catch (IllegalStateException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LockException);
        } finally {
            lock.setLong(1, 0L);
            lock.executeUpdate();
        }
    }

    @Test
    public void userRolesPageSavesKeepingTheLockUntilLeft() throws Throwable {
        UserRolesPlugin page = new UserRolesPlugin(admin.sandbox, new SetupComponent(), "ovrUserRoles");
        Sandbox.PersistentUserRoleList roles = admin.sandbox.getUserRoles();
        page.onRemove();
        assertTrue(roles.isLockedByCurrentUser());
        UserRoleObject reviewers = new UserRoleObject(com.selsaza.psnext.client.Client.nextInternalId(), "Reviewers");
        admin.sandbox.getUserRoleList().add(reviewers);
        // the page's role tree shows the new role selected, as after New
        javax.swing.JTree tree = (javax.swing.JTree) field(page, "userRolesTree");
        ((javax.swing.tree.DefaultTreeModel) tree.getModel()).reload();
        tree.setSelectionPath(new javax.swing.tree.TreePath(new Object[] { tree.getModel().getRoot(), reviewers }));
        // Save: written, still locked for more edits
        page.onDiscard();
        assertTrue(roles.isLockedByCurrentUser());
        // leaving edit mode with "yes": written, lock released
        page.onApply();
        assertFalse(roles.isLockedByCurrentUser());

        // leaving with "no": the unsaved role is dropped, the stored ones are read again
        page.onRemove();
        admin.sandbox.getUserRoleList().add(new UserRoleObject(com.selsaza.psnext.client.Client.nextInternalId(), "Dropped"));
        page.onFinish();
        assertFalse(roles.isLockedByCurrentUser());
        assertNull(admin.sandbox.getUserRoleByName("Dropped"));
        assertNotNull(admin.sandbox.getUserRoleByName("Reviewers"));
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** System > Workspaces, Permitted: each workspace shows its own choice, also after one of the same kind. */
    @Test
    public void thePermittedPageShowsTheChoiceOfEachWorkspaceOfAKind() throws Exception {
        Workspace collaboration = new Workspace("Collaboration", 64L);
        Workspace issueDesk = new Workspace("Issue Desk", 64L);
        issueDesk.setFlagRange(3, 4, 3); // its types limited, as the Limit to button leaves them
        WorkspaceAllowedPanel page = new WorkspaceAllowedPanel(admin.sandbox,
                new WorkspaceSetup(admin.sandbox, new SetupComponent(), "ovrWorkspaces"), new Workspace(""));
        page.loadWorkspace(collaboration);
        page.loadWorkspace(issueDesk);
        assertTrue(((AbstractButton) field(page.typesPanel, "limitRadio")).isSelected());
    }

    /** System > Workspaces, Permitted: the Limit to button of the types limits the workspace's types. */
    @Test
    public void theLimitButtonLimitsTheWorkspacesTypes() throws Exception {
        Workspace issueDesk = new Workspace("Issue Desk", 64L);
        WorkspaceAllowedPanel page = new WorkspaceAllowedPanel(admin.sandbox,
                new WorkspaceSetup(admin.sandbox, new SetupComponent(), "ovrWorkspaces"), new Workspace(""));
        page.loadWorkspace(issueDesk);
        ((AbstractButton) field(page.typesPanel, "limitRadio")).doClick();
        assertTrue(issueDesk.hasFlag(3));
    }

    @Test
    public void aWorkflowsNameInALanguageIsRefusedWhenAnotherWorkflowHasIt() {
        // the issue workflows the work flow page keeps, as the localize dialog finds them
        Sandbox sandbox = new Sandbox();
        WorkFlowItemList workflows = sandbox.getWorkFlowSetup().getItemList(17);
        for (String name : new String[] { "Review", "Approve", "Close" })
            workflows.add(new WorkFlowItem(name, 0));
        assertSame(workflows, ((NamedItemList) sandbox.getWorkflows(true).get(0)).get(0));
        List<LocalizableItem> items = new ArrayList<LocalizableItem>();
        workflows.getLocalizableItems(workflows, 0x100000L, "Workflows", items);
        for (int i = 0; i < items.size(); i++)
            items.get(i).getLocalizableString().setUid("wf" + i);
        items.get(0).getLocalizableString().setOverride("fr", "Revue");
        assertFalse(Sandbox.containsDuplicate(workflows, items.get(1), "Approbation", "fr"));
        assertFalse(Sandbox.containsDuplicate(workflows, items.get(0), "Revue", "fr"));
        assertTrue(Sandbox.containsDuplicate(workflows, items.get(2), "Revue", "fr"));
        // the permission roles page's lists are plain lists, checked alike
        assertTrue(Sandbox.findLocalizable(new ArrayList<Object>(workflows), items.get(2), "Revue", "fr"));
    }

    @Test
    public void aWorkspacesNameInALanguageIsRefusedWhenAnotherWorkspaceHasIt() {
        Sandbox sandbox = new Sandbox();
        NamedItemList workspaces = sandbox.getWorkspaces().getItemList();
        workspaces.clear();
        workspaces.add(new Workspace("Scheduling", 4L));
        workspaces.add(new Workspace("Planning", 4L));
        List<LocalizableItem> items = new ArrayList<LocalizableItem>();
        workspaces.getLocalizableItems(null, 0x0080000000000000L, "Workspace", items);
        items.removeIf(item -> !item.visible); // the names only
        items.get(0).getLocalizableString().setUid("ws0");
        items.get(1).getLocalizableString().setUid("ws1");
        items.get(0).getLocalizableString().setOverride("de", "Planung");
        assertFalse(sandbox.hasDuplicateName(items.get(0), "Planung", "de"));
        assertTrue(sandbox.hasDuplicateName(items.get(1), "Planung", "de"));
        assertFalse(sandbox.hasDuplicateName(items.get(1), "Terminierung", "de"));
    }

    @Test
    public void aPanelPassingItsStateToItsChildrenIsEnabledOnce() {
        final JButton child = new JButton();
        JPanel panel = new JPanel() {
            @Override
            public void setEnabled(boolean enabled) {
                Util.setEnabledRecursively(enabled, this);
            }
        };
        panel.add(child);
        panel.setEnabled(false);
        assertFalse(child.isEnabled());
        panel.setEnabled(true);
        assertTrue(child.isEnabled());
    }

    /**
     * System > Table Lookup Definitions > New: a Finish that is not a number is rejected when the
     * field is left (the field shows the finish in effect again), a number is taken; the column
     * range's labels read as the row range's.
     */
    @Test
    public void aTableLookupsFinishThatIsNotANumberIsRejected() throws Throwable {
        Assume.assumeFalse(headless);
        MatrixLookupDefDialog dialog = new MatrixLookupDefDialog(admin.sandbox, MatrixLookup.createDefault(), false);
        try {
            JTextField finish = MatrixLookupDefDialog.getFinishField(dialog);
            List<String> shown = new ArrayList<String>();
            for (String typed : new String[] { "abc", "4" }) {
                finish.setText(typed);
                for (FocusListener l : finish.getFocusListeners())
                    l.focusLost(new FocusEvent(finish, FocusEvent.FOCUS_LOST));
                shown.add(finish.getText());
            }
            assertEquals("[3.0, 4.0]", shown.toString());
            List<String> texts = new ArrayList<String>();
            labels(dialog.getContentPane(), texts);
            assertTrue(texts.toString(), texts.contains("Start") && !texts.toString().contains("{"));
        } finally {
            dialog.dispose();
        }
    }

    static void labels(Container parent, List<String> texts) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JLabel)
                texts.add(((JLabel) c).getText());
            else if (c instanceof AbstractButton)
                texts.add(((AbstractButton) c).getText());
            if (c instanceof Container)
                labels((Container) c, texts);
        }
    }
}
