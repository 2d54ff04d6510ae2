package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Critical Chain > Resolve Resource Contention against an in-process server, behind the log-in
 * (LoggedInClient): a resource made in the Resources tab, published and assigned to two tasks
 * of a critical chain project that run at the same time; the leveling the action runs with its
 * preset preference moves one task after the other.
 */
public class ResolveContentionJobsTest
{
    static LoggedInClient admin;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        admin = LoggedInClient.start("resolvecontention");
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    Sandbox logIn() throws Exception
    {
        Util.setClientMode(false);
        admin.logInAgain();
        java.lang.reflect.Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** a labor resource added and saved in the Resources tab, then published (the planner's list) */
    LaborResource publishedResource(String name) throws Throwable
    {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, name, (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = (LaborResource) sandbox.getWorkingResources().getAll().iterator().next();
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        logIn();
        return (LaborResource) sandbox.getLaborResources().getAll().iterator().next();
    }

    Task typeTask(Project project, String name, String duration) throws Throwable
    {
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        Task t = new Task(sandbox, project);
        project.addTask(t);
        sandbox.getTaskFields().nameField.putData(sandbox, t, name, (Slot) null, (FieldFormat) null);
        sandbox.getTaskFields().durationField.putData(sandbox, t, duration, (Slot) null, (FieldFormat) null);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    /** the leveling ResolveResContentionAction runs, with the preference it presets */
    void level(Project project)
    {
        ResourceLevel.Preference preference = (ResourceLevel.Preference) sandbox.getPreferences().getResourceLevelPreference().clone();
        preference.clampStart = true;
        preference.alignToProject = true;
        preference.allProjects = false;
        preference.taskMode = 0;
        preference.splitAssignments = false;
        preference.keepSplits = true;
        new ResourceLevel(sandbox, null, null, project.getInternalId(), preference).run();
    }

    @Test
    public void twoTasksOnOneResourceAreLeveledOneAfterTheOther() throws Throwable
    {
        LaborResource alice = publishedResource("Alice Smith");
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(4L, project);
        project.setName6("Chain Three");
        project.setMode(1);
        Task design = typeTask(project, "Design", "3");
        Task docs = typeTask(project, "Docs", "2");
        ProjectHash.refresh(sandbox);
        design.initAssignment(new LaborAssignment(sandbox, design, alice, false));
        docs.initAssignment(new LaborAssignment(sandbox, docs, alice, false));
        sandbox.getRecalculator().refreshAll();
        assertEquals(design.getStart(), docs.getStart());
        long start = design.getStart();

        level(project);

        assertTrue(docs.getStart() >= design.getFinish());
        assertEquals(3 * 8 * 3600000L, design.getDuration());
        assertEquals(2 * 8 * 3600000L, docs.getDuration());

        // Remove Delays (RemoveDelaysDialog, "Remove delays" ticked) puts both back at their start
        for (Task t : new Task[] { design, docs }) {
            t.setDelay(0L);
            t.setLevelingDelay(0L);
        }
        sandbox.getRecalculator().refreshAll();
        assertEquals(start, design.getStart());
        assertEquals(start, docs.getStart());
        assertEquals(2 * 8 * 3600000L, docs.getDuration());
    }

    /** A then B and C on one resource (a project of linked tasks): leveling delays one of them past the other, and the schedule keeps it */
    @Test(timeout = 60000)
    public void linkedTasksOnOneResourceAreLeveledAndTheScheduleKeepsIt() throws Throwable
    {
        LaborResource alice = publishedResource("Alice Linked");
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(4L, project);
        project.setMode(1);
        Task a = typeTask(project, "A", "3");
        Task b = typeTask(project, "B", "2");
        Task c = typeTask(project, "C", "4");
        TaskLink.create(sandbox, a, b);
        TaskLink.create(sandbox, a, c);
        ProjectHash.refresh(sandbox);
        b.initAssignment(new LaborAssignment(sandbox, b, alice, false));
        c.initAssignment(new LaborAssignment(sandbox, c, alice, false));
        sandbox.getRecalculator().refreshAll();
        assertEquals(b.getStart(), c.getStart());

        level(project);
        project.reschedule();

        assertTrue(c.getStart() >= b.getFinish() || b.getStart() >= c.getFinish());
        assertEquals(4 * 8 * 3600000L, c.getDuration());
    }

    /**
     * Resolve Resource Contention, Identify CC, then Add CC Resource Links: the two chain tasks
     * of one resource are linked, and the resource is one Synchronize Projects offers.
     */
    @Test
    public void resourceLinksJoinTheChainTasksOfOneResource() throws Throwable
    {
        LaborResource alice = publishedResource("Alice Jones");
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(4L, project);
        project.setMode(1);
        Task design = typeTask(project, "Design", "3");
        Task docs = typeTask(project, "Docs", "2");
        ProjectHash.refresh(sandbox);
        design.initAssignment(new LaborAssignment(sandbox, design, alice, false));
        docs.initAssignment(new LaborAssignment(sandbox, docs, alice, false));
        sandbox.getRecalculator().refreshAll();

        level(project);
        CritChain cc = new CritChain(sandbox, project);
        cc.scheduleChain();
        cc.relink();
        int links = 0;
        for (Task t : new Task[] {design, docs}) {
            com.selsaza.psnext.util.ExtIterator it = t.getSuccessorLinks();
            for (it.reset(); it.hasNext();)
                if (((TaskLink) it.next()).isCritChainResLink())
                    links++;
        }
        assertEquals(1, links);
        // Synchronize Projects offers the same resource as a drum
        assertTrue(cc.collectFlaggedResources().contains(alice));
    }
    /**
     * Leveling counts the resource's own capacity for a task that has no commitment owner; a
     * resource of the task's performing organizations may be assigned to it.
     */
    @Test
    public void levelingCapacityAndAssignmentFilterOfATask() throws Throwable
    {
        LaborResource alice = publishedResource("Alice Brown");
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        Task design = typeTask(project, "Design", "3");
        ResourceLevel level = new ResourceLevel(sandbox, null, null, project.getInternalId(), null);
        level.currentTask = design;
        long start = design.getStart();
        double own = alice.getCapacityBetween(start, start + 8 * 3600000L);
        assertTrue(own > 0);
        assertEquals(own, level.getResourceAmount(alice, start, start + 8 * 3600000L), 1e-6);
        // dropped on the task (or picked in Select Resource), a resource of its organizations is taken
        assertNotNull(new DropAssignmentsOnTask.FromResIds(sandbox, null).createAssignment(design, alice));
    }
}
