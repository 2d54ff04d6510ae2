package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * File > Synchronize > Check Out (SynchDialog's CheckOutAction): the offline session is committed
 * before the projects are saved into the offline database, so the offline server finds the
 * published resources of their labor assignments and the checked-out copies keep them. Set up as in
 * OfflineSyncTest, in a process of its own (the embedded server's domain settings are kept for the
 * process).
 */
public class OfflineCheckOutTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void aCheckedOutProjectKeepsTheResourcesOfItsAssignments() throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlinecheckout");
        OfflineSyncTest.loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        // a resource added and saved in the Resources tab, then published
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Ann Lee", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        OfflineSyncTest.loggedInAdmin(url);
        sandbox = Util.getSandbox();
        LaborResource working = (LaborResource) sandbox.getWorkingResources().getAll().iterator().next();
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(Long.valueOf(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        Client client = OfflineSyncTest.loggedInAdmin(url);
        sandbox = Util.getSandbox();
        LaborResource ann = (LaborResource) sandbox.getLaborResources().getAll().iterator().next();

        // a project whose task is assigned to her
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        project.setName6("Three");
        Task frame = new Task(sandbox, project);
        project.addTask(frame);
        frame.initAssignment(new LaborAssignment(sandbox, frame, ann, false));

        // the check out: the offline session committed, the online one active again, the project
        // saved into the offline database, then read back from it
        PersistentClientSession online = client.getPersistentSession();
        OfflineClientSession offline = (OfflineClientSession) client.getOfflineSession();
        try {
            offline.commit();
            client.setPersistentSession(online);
            assertTrue(project.save(offline, project.getVersion(), null, 4));
            sandbox.getProjectCache().unloadProject(project);
            Project copy = Project.load(offline, sandbox, project.getInternalId(), project.getVersion(), false);
            LaborAssignment assignment = (LaborAssignment) copy.findTask(frame.getInternalId()).getLaborAssignments().next();
            assertEquals(ann.getInternalId(), assignment.getResourceId());
        } finally {
            offline.stopEmbeddedServer();
        }
    }
}
