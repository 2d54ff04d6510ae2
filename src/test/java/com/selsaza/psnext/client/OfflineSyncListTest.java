package com.selsaza.psnext.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.SynchDialog;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * File > Synchronize: Check In, Undo Check Out and Delete end in SynchDialog.syncNodes; an offline
 * copy it can lock for the system leaves the offline database (and so the "Offline projects" list),
 * a copy still checked out by the user stays. Set up as in OfflineCheckOutTest, in a process of its
 * own (the embedded server's domain settings are kept for the process).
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
            new SynchDialog(sandbox, 0).syncNodes(nodes, true);
            assertFalse(OfflineSyncBackTest.plannerProjects(offline).contains("Done"));
            assertTrue(OfflineSyncBackTest.plannerProjects(offline).contains("Held"));
        } finally {
            offline.stopEmbeddedServer();
        }
    }
}
