package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.GetProjectLockIdReqProcessor;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.SynchDialog;
import com.selsaza.psnext.projectplanner.OpenSaveGrid;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * File > Synchronize: Check In, Undo Check Out and Delete end in SynchDialog.syncNodes; an offline
 * copy it can lock for the system leaves the offline database (and so the "Offline projects" list),
 * a copy still checked out by the user stays unless the sync is forced (those three force it). Set
 * up as in OfflineCheckOutTest, in a process of its own (the embedded server's domain settings are
 * kept for the process).
 */
public class OfflineSyncListTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void syncedProjectsLeaveTheOfflineList() throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlinelist");
        Client client = OfflineSyncTest.loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        PersistentClientSession online = client.getPersistentSession();
        OfflineClientSession offline = (OfflineClientSession) client.getOfflineSession();
        try {
            offline.commit();
            client.setPersistentSession(online);
            LinkedNodeList nodes = new LinkedNodeList();
            for (String name : new String[] { "Done", "Held" }) {
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                project.setName6(name);
                project.addTask(new Task(sandbox, project));
                if (name.equals("Held")) // still checked out by the user
                    project.applyLock(offline.getUser().getPersonID());
                assertTrue(project.save(offline, project.getVersion(), null, 4));
                nodes.add(new ProjectOpenSave(2, project.getInternalId(), project.getVersion()));
            }
            assertTrue(OfflineSyncBackTest.plannerProjects(offline).contains("Done"));
            new SynchDialog(sandbox, 0).syncNodes(nodes, false);
            assertFalse(OfflineSyncBackTest.plannerProjects(offline).contains("Done"));
            assertTrue(OfflineSyncBackTest.plannerProjects(offline).contains("Held"));
        } finally {
            offline.stopEmbeddedServer();
        }
    }

    /** Check Out, then Undo Check Out of the same project: it leaves the offline list. */
    @Test
    public void anUndoneCheckOutLeavesTheOfflineList() throws Throwable {
        SynchDialog dialog = dialogWithProject("undocheckout", "Delta");
        try {
            click(dialog, dialog.onlineGrid, "Delta", "Check Out");
            click(dialog, dialog.offlineGrid, "Delta", "Undo Check Out");
            assertFalse(OfflineSyncBackTest.plannerProjects(dialog.getOfflineSession()).contains("Delta"));
        } finally {
            ((OfflineClientSession) dialog.getOfflineSession()).stopEmbeddedServer();
        }
    }

    /** Check Out, then Delete + Yes of the same project: it leaves the offline list and its online lock goes. */
    @Test
    public void aDeletedCheckOutLeavesTheOfflineListAndItsLock() throws Throwable {
        SynchDialog dialog = dialogWithProject("deletecheckout", "Echo");
        try {
            ProjectOpenNode node = click(dialog, dialog.onlineGrid, "Echo", "Check Out");
            Util.setBatchMode(false); // the Yes/No question is shown and answered
            MainWindowTest.answer("Yes");
            click(dialog, dialog.offlineGrid, "Echo", "Delete");
            assertFalse(OfflineSyncBackTest.plannerProjects(dialog.getOfflineSession()).contains("Echo"));
            assertEquals(0L, GetProjectLockIdReqProcessor.requestLockIdValue(dialog.getOnlineSession(), node.getInternalId8(), node.getVersion3()));
        } finally {
            Util.setBatchMode(true);
            ((OfflineClientSession) dialog.getOfflineSession()).stopEmbeddedServer();
        }
    }

    /** File > Synchronize, Check Out of a project while online: the client stays online (File > Work Offline). */
    @Test
    public void aCheckOutLeavesTheClientOnline() throws Throwable {
        SynchDialog dialog = dialogWithProject("checkoutonline", "Alpha");
        try {
            click(dialog, dialog.onlineGrid, "Alpha", "Check Out");
            assertTrue(OfflineSyncBackTest.plannerProjects(dialog.getOfflineSession()).contains("Alpha"));
            assertFalse(Util.isOfflineMode());
        } finally {
            ((OfflineClientSession) dialog.getOfflineSession()).stopEmbeddedServer();
        }
    }

    /** Check Out, Check In, then Check Out again of the same project in one client session. */
    @Test
    public void aCheckedInProjectCanBeCheckedOutAgain() throws Throwable {
        SynchDialog dialog = dialogWithProject("checkoutagain", "Beta");
        try {
            click(dialog, dialog.onlineGrid, "Beta", "Check Out");
            click(dialog, dialog.offlineGrid, "Beta", "Check In");
            assertFalse(OfflineSyncBackTest.plannerProjects(dialog.getOfflineSession()).contains("Beta"));
            click(dialog, dialog.onlineGrid, "Beta", "Check Out");
            assertTrue(OfflineSyncBackTest.plannerProjects(dialog.getOfflineSession()).contains("Beta"));
        } finally {
            ((OfflineClientSession) dialog.getOfflineSession()).stopEmbeddedServer();
        }
    }

    /** After a Check In the recent projects (kept in the user options) are written and read again at the next start. */
    @Test
    public void theRecentProjectsOfACheckInAreReadAgain() throws Throwable {
        SynchDialog dialog = dialogWithProject("checkinrecent", "Gamma");
        try {
            click(dialog, dialog.onlineGrid, "Gamma", "Check Out");
            click(dialog, dialog.offlineGrid, "Gamma", "Check In");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(dialog.getOfflineSession().getProjectMRUList());
            }
            ProjectMRUList read = (ProjectMRUList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals("Gamma", ((ProjectOpenNode) read.getFirst()).getDisplayName());
        } finally {
            ((OfflineClientSession) dialog.getOfflineSession()).stopEmbeddedServer();
        }
    }

    /** The Synchronize dialog of an online client, over a project saved online. */
    private static SynchDialog dialogWithProject(String domain, String name) throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        OfflineSyncTest.loggedInAdmin(OfflineSwitchTest.startServer(domain));
        Sandbox sandbox = Util.getSandbox();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setName6(name);
        project.addTask(new Task(sandbox, project));
        assertTrue(project.save(Client.getClient().getPersistentSession(), project.getVersion(), null, 4));
        project.close();
        return new SynchDialog(sandbox, 0);
    }

    /** Selects the named project's row in the grid, clicks the dialog's button and gives the row's node. */
    private static ProjectOpenNode click(SynchDialog dialog, OpenSaveGrid grid, String name, String button) {
        dialog.refresh();
        ProjectOpenNode node = null;
        for (int row = 0; row < grid.getRowCount(); row++)
            if (grid.getRowObject(row) != null && name.equals(((ProjectOpenNode) grid.getRowObject(row)).getDisplayName())) {
                grid.setSelection(row, 0, row, 0);
                node = (ProjectOpenNode) grid.getRowObject(row);
            }
        button(dialog, button).getExtAction().actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, button));
        return node;
    }

    private static ExtJButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof ExtJButton && text.equals(((ExtJButton) c).getText()))
                return (ExtJButton) c;
            if (c instanceof Container && button((Container) c, text) != null)
                return button((Container) c, text);
        }
        return null;
    }
}
