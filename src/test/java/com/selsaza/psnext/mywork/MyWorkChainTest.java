/*
 * Walks the path from user to timesheet on one logged-in admin client, shared by the class through
 * the static field. The test makes a labor resource of the admin's own person, saves, locks and
 * publishes it, then logs in again so the session reads his person as a resource. It builds a
 * one-task project assigned to that published resource, saves and publishes it, and loads the
 * user's assignment hierarchy. logInAgain is the re-login step; it leaves Util's client mode
 * switched on, and the class turns it off at the end.
 */
package com.selsaza.psnext.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The way into My Work: the administrator made a resource from his user (Resources > File > Create
 * Resources From) and published is a resource at his next log-in (the PublishedRes flag of his
 * person reaches the client, which My Work's timesheet asks), and a project whose task is
 * assigned to him is published, its assignment bound to his published resource on the server, so
 * that his timesheet's assignment hierarchy lists it.
 */
public class MyWorkChainTest {

    /**
     * The workspace instance given to both addProject and saveProject, so the project is saved
     * under the instance it was added to.
     */
    static final long PLANNER = 4L;

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("myworkchain");
    }

    @AfterClass
    public static void clientModeOff() {
        // logInAgain ends with client mode on, and the flag is static, so it is reset once the
        // class is done.
        Util.setClientMode(false);
    }

    @Test
    public void aPublishedResourceOfTheUserIsAssignedAndItsProjectPublished() throws Exception {
        Sandbox sb = admin.sandbox;
        User user = Client.getUser();
        // Precondition: the person is not yet a resource, so the check after the next log-in shows
        // the publish made him one.
        assertFalse(user.getPerson().isResource());
        LaborResource res = new LaborResource(user.getPerson(), null, sb, (JobClassification) sb.getCurrent(8));
        res.setLoadState(1);
        res.setRights(user.getRights());
        res.setDBstate(2);
        res.getPersonRecord().setDBstate(3);
        res.getPersonalData().setDBstate(2);
        sb.addResource(res);
        sb.getImportedResources().add(res);
        // The resource is saved before its person id is locked and published; publishResources
        // returns the count published, here 1.
        sb.saveResources(false, true);
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(res.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, res)).intValue());

        // Only the new session reads the person's updated flags; the published copy is then found
        // by person id.
        sb = logInAgain();
        assertTrue(Client.getCurrentUser().getPerson().isResource());
        LaborResource me = sb.getPublishedResources().findByPersonId(user.getPersonID());

        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(PLANNER, project);
        project.setName6("Chain");
        Task task = new Task(sb, project);
        project.addTask(task);
        sb.getTaskFields().nameField.putData(sb, task, "Design", (Slot) null, (FieldFormat) null);
        sb.getTaskFields().durationField.putData(sb, task, "3", (Slot) null, (FieldFormat) null);
        // The assignment is bound to the published copy me, not to the working res built above.
        task.initAssignment(new LaborAssignment(sb, task, me, false));
        task.markModified();
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, PLANNER));

        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
        // The project is published by reference to its saved internal id; an empty result string
        // means the command reported no error.
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));

        // TimesheetTree's load of the assignments of the user
        ProjectHierarchyManager.AssignmentHierarchy mine = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                user.getPersonID(), null, null, true, true, true, true, null, null);
        // The hierarchy holds exactly the one assignment made above, keyed in assignmentsById,
        // with its project first in projects.
        assertEquals(1, mine.assignmentsById.size());
        assertEquals("Chain", ((MyWorkProject) mine.projects.get(0)).getName());
    }

    /** a client logged in anew (a restarted client), as its frame starts it */
    static Sandbox logInAgain() throws Exception {
        // Client mode is off during the re-login and set back on only after the client is rebuilt.
        Util.setClientMode(false);
        admin.logInAgain();
        // The private instanceManager is replaced through reflection so the new session starts
        // with a fresh InstanceManager.
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return admin.sandbox;
    }
}
