package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.ProjectOutlineListBuilder;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridTransferHandler;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner's task jobs against an in-process server, behind the log-in (LoggedInClient): a
 * project made with tasks typed into the task grid's name and duration columns, links and an
 * assignment of a labor resource (as AssignDialog makes it) is saved, and a client that logged
 * in anew opens it with the same tasks, dates, links and assignment.
 */
public class PlannerTaskJobsTest
{
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("plannertasks");
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /** a client logged in anew (a restarted client), as its frame starts it */
    Sandbox logIn() throws Exception
    {
        Util.setClientMode(false);
        admin.logInAgain();
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** NewAction.execute, up to its dialog */
    Project newProject(String name)
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        return project;
    }

    /** a name typed into the task grid's blank row (a new task), then a duration into its duration column */
    Task typeTask(Project project, String name, String duration) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        Task t = new Task(sandbox, project);
        project.addTask(t);
        sandbox.getTaskFields().nameField.putData(sandbox, t, name, (Slot) null, (FieldFormat) null);
        sandbox.getTaskFields().durationField.putData(sandbox, t, duration, (Slot) null, (FieldFormat) null);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    @Test
    public void projectWithTasksLinksAndAnAssignmentIsOpenedAgainAfterARestart() throws Throwable
    {
        logIn();
        // a labor resource of the Resources tab, saved
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Ann Lee", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = null;
        for (Object o : sandbox.getWorkingResources().getAll())
            if ("Lee, Ann".equals(((LaborResource) o).getName()))
                working = (LaborResource) o;
        // the Assign dialog lists published resources
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        logIn();
        LaborResource ann = null;
        for (Object o : sandbox.getLaborResources().getAll())
            if ("Lee, Ann".equals(((LaborResource) o).getName()))
                ann = (LaborResource) o;
        assertNotNull(ann);

        Project project = newProject("Omega");
        Task a = typeTask(project, "Design", "2");
        Task b = typeTask(project, "Build", "3");
        Task c = typeTask(project, "Test", "1");
        assertEquals(3, project.getTaskCount());
        assertEquals("1", a.getTaskId());
        assertEquals("3", c.getTaskId());
        // durations in working time: three working days are three times one
        assertTrue(c.getDuration() > 0);
        assertEquals(3 * c.getDuration(), b.getDuration());
        // links: Design -> Build -> Test, scheduled one after the other
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        assertTrue(b.getStart() >= a.getFinish());
        assertTrue(c.getStart() >= b.getFinish());
        // AssignDialog's assignment of the resource to Build
        assertTrue(b.getPerformingOrgs().containsResource(ann));
        LaborAssignment la = new LaborAssignment(sandbox, b, ann, false);
        b.markModified();
        b.initAssignment(la);
        assertTrue(b.containsResource(ann));
        long[] starts = { a.getStart(), b.getStart(), c.getStart() };
        long[] finishes = { a.getFinish(), b.getFinish(), c.getFinish() };

        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();

        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProjectManager().getOpenProject(id, 1);
        assertNotNull(again);
        assertEquals(3, again.getTaskCount());
        String[] names = { "Design", "Build", "Test" };
        for (int i = 0; i < 3; i++)
        {
            Task t = (Task) again.getTaskList().get(i);
            assertEquals(names[i], t.getName());
            assertEquals(starts[i], t.getStart());
            assertEquals(finishes[i], t.getFinish());
        }
        Task b2 = (Task) again.getTaskList().get(1);
        Task c2 = (Task) again.getTaskList().get(2);
        assertSame(b2, ((TaskLink) c2.getPredecessorLinkList().get(0)).getPredecessor());
        assertEquals(1, b2.getAssignmentList().size());
        assertEquals(ann.getInternalId(), ((Assignment) b2.getAssignmentList().get(0)).getResource().getInternalId());
    }

    /**
     * AssignDialog's Classifications tab: an unassigned assignment with a job classification and
     * two skills (setSkillsFrom) keeps them, the server saves it though its copy of the sandbox holds
     * no skill tree, and a client that logged in anew opens it with both skills.
     */
    @Test
    public void anAssignmentWithSkillsFromTheAssignDialogIsSavedAndOpenedWithThem() throws Throwable
    {
        logIn();
        for (String name : new String[] { "Welding", "Painting" }) {
            Skill skill = (Skill) sandbox.getRootSkill().createAndAddChild(sandbox, Client.getNewIds(1));
            skill.setName(name);
            skill.setDBstate(2);
            skill.saveAndGetId();
        }
        logIn();
        Project project = newProject("Omicron");
        Task t = typeTask(project, "Frame", "2");
        LinkedNodeList picked = new LinkedNodeList();
        picked.add(sandbox.findSkill("Skills.Welding"));
        picked.add(sandbox.findSkill("Skills.Painting"));
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        la.setJobClassification(sandbox.getRootJobClassification());
        la.setSkillsFrom(picked.extIterator());
        t.markModified();
        t.initAssignment(la);
        assertEquals(2, la.getSkills().size());
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();

        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Task again = (Task) sandbox.getProjectManager().getOpenProject(id, 1).getTaskList().get(0);
        LinkedNodeList skills = ((LaborAssignment) again.getAssignmentList().get(0)).getSkills();
        assertEquals(2, skills.size());
        assertEquals("Welding", ((Skill) skills.getFirst()).getName());
        assertEquals("Painting", ((Skill) skills.getLast()).getName());
    }

    /**
     * AssignDialog's lists: the cost items of the snapshot hold no deletion tracker (id -100, no
     * organization), a published labor resource is listed, and the dialog's refresh of the
     * sources' hashes (labor resources, job classifications, skills, organizations) runs with an
     * assignment in an open project.
     */
    /** the Duration column takes a duration back as it shows it ("2.00Day"), in plural ("3 Days") and in the scales' short forms ("5d", "1w") */
    @Test
    public void durationsTypedAsShownOrInShortFormsAreTaken() throws Throwable
    {
        logIn();
        Project project = newProject("Units");
        long day = typeTask(project, "One", "1").getDuration();
        Task t = typeTask(project, "Dig", "5d");
        assertEquals(5 * day, t.getDuration());
        String[][] typed = { { "3 Days", "3" }, { "2.00Days", "2" }, { "1w", "5" }, { "2.00Day", "2" } };
        for (String[] entry : typed) {
            sandbox.getTaskFields().durationField.putData(sandbox, t, entry[0], (Slot) null, (FieldFormat) null);
            assertEquals(entry[0], Long.parseLong(entry[1]) * day, t.getDuration());
        }
        String shown = sandbox.getTaskFields().durationField.getFieldData(sandbox, t, null).formatWithDefault();
        assertEquals("2.00Day", shown);
    }

    /** a number typed without a unit is in days, also after a duration was typed in weeks */
    @Test
    public void aNumberTypedAfterADurationInWeeksIsInDays() throws Throwable
    {
        logIn();
        Project project = newProject("Weeks");
        long day = typeTask(project, "One", "1").getDuration();
        Task t = typeTask(project, "Pour", "1Week");
        assertEquals(5 * day, t.getDuration());
        sandbox.getTaskFields().durationField.putData(sandbox, t, "3", (Slot) null, (FieldFormat) null);
        assertEquals(3 * day, t.getDuration());
    }

    @Test
    public void assignDialogListsAndHashesOfItsSources() throws Throwable
    {
        logIn();
        for (Object o : sandbox.getCostSource().getAll())
            assertTrue(((Cost) o).getInternalId() >= 0);
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Cy Moss", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = null;
        for (Object o : sandbox.getWorkingResources().getAll())
            if ("Moss, Cy".equals(((LaborResource) o).getName()))
                working = (LaborResource) o;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        logIn();
        LaborResource cy = null;
        for (Object o : sandbox.getLaborResources().getAll())
            if ("Moss, Cy".equals(((LaborResource) o).getName()))
                cy = (LaborResource) o;
        assertNotNull(cy);

        Project project = newProject("Kappa");
        Task t = typeTask(project, "Wire", "2");
        LaborAssignment la = new LaborAssignment(sandbox, t, cy, false);
        t.markModified();
        t.initAssignment(la);
        ProjectHash.refresh(sandbox);
        assertSame(cy.getHash(sandbox), cy.getHash(sandbox));
        assertSame(sandbox.getRootJobClassification().getHash(sandbox), sandbox.getRootJobClassification().getHash(sandbox));
        assertTrue(t.containsResource(cy));
    }

    /** The Open dialog's Locked By and Version columns are named from their bundle (setLocalizedName). */
    @Test
    public void openDialogColumnsAreNamed() throws Throwable
    {
        logIn();
        assertEquals("Locked By", ProjectOutlineListBuilder.getLockedByField(sandbox, 1).getName());
        assertEquals("Version", ProjectOutlineListBuilder.getVersionStringField(sandbox, 2).getName());
    }

    @Test
    public void baselineSavedAndSetCurrentIsKeptWithTheProject() throws Throwable
    {
        logIn();
        Project project = newProject("Sigma");
        Task a = typeTask(project, "Plan", "2");
        Task b = typeTask(project, "Ship", "1");
        // SaveBaselineAction's command with the dialog's choice: start/finish (slot 1) as baseline 1
        Boolean[] slots = new Boolean[14];
        java.util.Arrays.fill(slots, Boolean.FALSE);
        slots[1] = Boolean.TRUE;
        java.util.List args = new java.util.ArrayList();
        args.add(new java.util.ArrayList(project.getTaskList()));
        args.add(slots);
        args.add(Integer.valueOf(1));
        new com.selsaza.psnext.projectplanner.actions.SaveBaselineAction(sandbox, null, PLANNER).execute(sandbox, args);
        assertEquals(a.getStart(), a.getBaselineStart(1));
        assertEquals(b.getFinish(), b.getBaselineFinish(1));
        // SetCurrBaselineDialog: the slot chosen becomes the current one; Undo takes it back
        sandbox.getUndoManager().beginOperation("Set_Current_Baseline", 102);
        project.setCurrentBaseline(Integer.valueOf(1));
        sandbox.getUndoManager().endOperation();
        assertEquals(1, project.getCurrentBaselineIndex());
        sandbox.getUndoManager().undo();
        assertEquals(0, project.getCurrentBaselineIndex());
        project.setCurrentBaseline(Integer.valueOf(1));
        long planStart = a.getStart();

        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProjectManager().getOpenProject(id, 1);
        assertEquals(planStart, ((Task) again.getTaskList().get(0)).getBaselineStart(1));
    }
    /**
     * Insert Template: a project saved as version 15 (Save As) is listed by the Insert Template
     * dialog; its tasks go into an open project after the selected task, with their link, and are
     * kept after a save and a restart.
     */
    @Test
    public void tasksOfATemplateAreInsertedAfterTheSelectedTaskAndKept() throws Throwable
    {
        logIn();
        Project template = newProject("Kit");
        template.setId("KIT");
        Task wire = typeTask(template, "Wire", "1");
        Task paint = typeTask(template, "Paint", "2");
        new TaskLink(sandbox, wire, paint).setTasks(wire, paint);
        java.util.List saveAs = new java.util.ArrayList();
        saveAs.add(template);
        saveAs.add(Integer.valueOf(1));
        saveAs.add(Integer.valueOf(15));
        assertEquals(Boolean.TRUE, new com.selsaza.psnext.projectplanner.actions.SaveAsAction(sandbox, PLANNER).execute(sandbox, saveAs));

        logIn();
        Project target = newProject("Home");
        Task dig = typeTask(target, "Dig", "1");
        typeTask(target, "Move in", "1");
        // InsertTemplateListener: the template opened from the server (version 15), then the command
        Project opened = Project.open(Util.getConnection(), sandbox, "KIT", Integer.valueOf(15), false);
        assertNotNull(opened);
        java.util.List dest = new java.util.ArrayList();
        dest.add(opened);
        dest.add(target);
        dest.add(dig);
        assertEquals(Boolean.TRUE, new com.selsaza.psnext.projectplanner.actions.InsertTemplateAction().execute(sandbox, dest));
        assertEquals(4, target.getTaskCount());
        assertEquals(0, opened.getTaskCount());

        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(target, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = target.getInternalId();
        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProjectManager().getOpenProject(id, 1);
        String[] names = { "Dig", "Wire", "Paint", "Move in" };
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Task) again.getTaskList().get(i)).getName());
        Task paint2 = (Task) again.getTaskList().get(2);
        assertSame(again.getTaskList().get(1), ((TaskLink) paint2.getPredecessorLinkList().get(0)).getPredecessor());
        // the template itself keeps its tasks on the server
        assertEquals(2, Project.open(Util.getConnection(), sandbox, "KIT", Integer.valueOf(15), false).getTaskCount());
    }

    @Test
    public void renumberedTasksKeepTheirNumbersAfterSaveAndRestart() throws Throwable
    {
        logIn();
        Project project = newProject("Tau");
        typeTask(project, "Lay", "1");
        typeTask(project, "Roof", "1");
        // RenumberTasksDialog's OK with start 10 and increment 5
        int number = 10;
        for (Object o : project.getTaskList())
        {
            ((Task) o).setTaskNumber(number);
            ((Task) o).markModified();
            number += 5;
        }
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProjectManager().getOpenProject(id, 1);
        assertEquals(10, ((Task) again.getTaskList().get(0)).getTaskNumber());
        assertEquals(15, ((Task) again.getTaskList().get(1)).getTaskNumber());
        // a task inserted after the first takes the next number; the one after it keeps its own
        Task added = new Task(sandbox, again);
        assertTrue(again.insertAfter(added, (Task) again.getTaskList().get(0)));
        added.initInserted();
        assertEquals(11, added.getTaskNumber());
        assertEquals(15, ((Task) again.getTaskList().get(2)).getTaskNumber());
    }

    @Test
    public void theAssignDialogsAvailabilityOfAResourceOverATaskWithoutCommitments() throws Exception
    {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        Project project = newProject("Sigma");
        Task task = typeTask(project, "Survey", "2");
        // AssignDialog.setSelectedTasks: the percent-available column over the selected task's work
        // chunks (its span while unassigned), against the commitments of the tasks' owner (none: the
        // resource's whole load): a resource without work is fully available
        WorkSlotsPercentAvailField available = new WorkSlotsPercentAvailField(sandbox);
        available.slotList = new WorkSlotList();
        task.fillWorkSlots(available.slotList);
        available.dataId = task.getOwnerInternalId();
        assertEquals(1.0, ((FieldDoubleData) available.fetchData(sandbox, rs, null)).getDoubleValue(), 1e-9);
        assertNotNull(available.fetchData(sandbox, rs, new Slot(task.getStart(), task.getFinish())));
    }

    /**
     * Update Progress through the middle of a task, then Remove Actuals on the task's row
     * (TaskGrid's RemoveActualsListener): the actual work goes back to the remaining work, as on
     * an assignment row with the assignment options' default, so the task keeps its work.
     */
    @Test
    public void removeActualsOnATaskRowKeepsItsWorkAsRemaining() throws Throwable
    {
        logIn();
        Project project = newProject("Kappa");
        Task t = typeTask(project, "Weld", "2");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);
        double work = la.getTotalWork();
        t.propagateSchedule(null, (t.getStart() + t.getFinish()) / 2, true);
        assertTrue(la.getActualEffort() > 0);

        t.removeActuals();
        assertEquals(0.0, la.getActualEffort(), 1e-6);
        assertEquals(work, la.getTotalWork(), 1e-6);
    }

    /**
     * Remove Actuals on a task finished by Update Progress: the work given back as remaining lies
     * over the task's span as the schedule lays it (each working day its share), not at its start.
     */
    @Test
    public void removeActualsOnAFinishedTaskSpreadsItsWorkOverTheTasksSpan() throws Throwable
    {
        logIn();
        Project project = newProject("Kappa2");
        Task t = typeTask(project, "Weld", "2");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);
        double work = la.getTotalWork();
        long start = t.getStart(), finish = t.getFinish();
        t.propagateSchedule(null, finish + DAY, true);
        assertEquals(work, la.getActualEffort(), 1e-6);

        t.removeActuals();
        assertEquals(work, la.getTotalWork(), 1e-6);
        assertEquals(finish, la.getFinish());
        long day2 = start + DAY;
        assertEquals(work / 2, la.getRemainingEffort(start, day2), 1e-6);
    }

    /**
     * The task grid's Actual Start: empty for a task without progress; after Update Progress the
     * task with an assignment starts when its assignment's actual work does.
     */
    @Test
    public void updateProgressGivesATaskItsAssignmentsActualStart() throws Throwable
    {
        logIn();
        Project project = newProject("Lambda");
        Task t = typeTask(project, "Dig", "4");
        Task idle = typeTask(project, "Pour", "3");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);
        t.propagateSchedule(null, (t.getStart() + t.getFinish()) / 2, true);

        assertEquals(-1L, sandbox.getTaskFields().actualStart.getData(sandbox, idle, (Slot) null).getLongValue());
        assertEquals(la.getActualStart(), sandbox.getTaskFields().actualStart.getData(sandbox, t, (Slot) null).getLongValue());
        assertTrue(t.hasActualStart());
    }

    /** Undo of Remove Actuals on a task row (TaskGrid.RemoveActualsListener's operation) puts the actual work back */
    @Test
    public void undoOfRemoveActualsPutsTheActualWorkBack() throws Throwable
    {
        logIn();
        Project project = newProject("Mu");
        Task t = typeTask(project, "Weld", "2");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);
        t.propagateSchedule(null, (t.getStart() + t.getFinish()) / 2, true);
        double actual = la.getActualEffort();
        long start = t.getActualStart();

        sandbox.getUndoManager().beginOperation("RemoveActuals", 101);
        t.removeActuals();
        sandbox.getUndoManager().endOperation();
        assertEquals(0.0, la.getActualEffort(), 1e-6);
        sandbox.getUndoManager().undo();
        assertEquals(actual, la.getActualEffort(), 1e-6);
        assertEquals(start, t.getActualStart());
    }

    /** Undo of Update Progress (its dialog's transaction) takes the actual work and dates back off a task with an assignment */
    @Test
    public void undoOfUpdateProgressTakesTheActualWorkBack() throws Throwable
    {
        logIn();
        Project project = newProject("Nu");
        Task t = typeTask(project, "Bolt", "2");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);

        sandbox.getUndoManager().beginOperation("UpdateProgress", 101);
        t.propagateSchedule(null, (t.getStart() + t.getFinish()) / 2, true);
        sandbox.getUndoManager().endOperation();
        assertTrue(la.getActualEffort() > 0);
        sandbox.getUndoManager().undo();
        assertEquals(0.0, la.getActualEffort(), 1e-6);
        assertEquals(-1L, t.getActualStart());
    }

    /**
     * Actual Finish typed on an assignment's row after Update Progress: the column shows the date
     * typed, the actual work (as much as before) ends there and still starts where it did.
     */
    @Test
    public void actualFinishTypedOnAnAssignmentIsKept() throws Throwable
    {
        logIn();
        Project project = newProject("Xi");
        Task t = typeTask(project, "Weld", "4");
        LaborAssignment la = new LaborAssignment(sandbox, t, null, false);
        t.initAssignment(la);
        la.setUnits(t.getStart(), t.getFinish(), 1.0);
        t.propagateSchedule(null, (t.getStart() + t.getFinish()) / 2, true);
        double actual = la.getActualEffort();
        long start = la.getActualStart();
        long finish = la.getActualFinish() + DAY;

        Assignment.ActualFinishField field = sandbox.getAssignmentFields().actualFinishField;
        field.putData(sandbox, la, new FieldDateData(sandbox, finish), (Slot) null, (FieldContext) null);
        assertEquals(finish, field.getFieldData(sandbox, la, (Slot) null).getLongValue());
        assertEquals(start, la.getActualStart());
        assertEquals(actual, la.getActualEffort(), 1e-6);
    }

    /** the planner's Gantt (TaskGanttAction) over the planner's open projects */
    TaskGanttView.TaskGanttGrid ganttGrid()
    {
        return new TaskGanttView(sandbox, new Scheduler(), PLANNER).grid;
    }

    /** the Gantt grid's row that shows the task */
    static int rowOf(TaskGanttView.TaskGanttGrid grid, Task task)
    {
        return ((FieldGridDataModel) grid.getGridDataModel()).findRow(task);
    }

    /** the saved project opened again by a client that logged in anew */
    Project reopened(long id) throws Exception
    {
        logIn();
        com.selsaza.psnext.projectplanner.actions.OpenAction open = new com.selsaza.psnext.projectplanner.actions.OpenAction(sandbox, false, PLANNER);
        com.selsaza.psnext.projectplanner.actions.OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        return sandbox.getProjectManager().getOpenProject(id, 1);
    }

    /**
     * Edit > Copy of a saved task's row header and Edit > Paste on the blank row below the tasks:
     * the copy is a new task with an Id and internal id of its own, and the project saves again
     * with it beside its source. Needs a display (Xvfb).
     */
    @Test
    public void aTaskRowCopiedWithinItsProjectIsANewTaskThatIsSaved() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Copyhold");
        typeTask(project, "Alpha", "3");
        Task bravo = typeTask(project, "Bravo", "5");
        Task charlie = typeTask(project, "Charlie", "7");
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();

        TaskGanttView.TaskGanttGrid grid = ganttGrid();
        grid.selectRows(new int[] { rowOf(grid, bravo) });
        assertTrue(grid.copySelection());
        grid.selectRows(new int[] { rowOf(grid, charlie) + 1 });
        assertTrue(grid.pasteFromFlavor(null));
        assertEquals(4, project.getTaskCount());
        Task copy = (Task) project.getTaskList().get(3);
        assertEquals("Bravo", copy.getName());
        assertNotSame(bravo, copy);
        assertFalse("the copy has its source's Id " + copy.getTaskId(), bravo.getTaskId().equals(copy.getTaskId()));
        assertTrue(bravo.getInternalId() != copy.getInternalId());
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        Project again = reopened(id);
        String[] names = { "Alpha", "Bravo", "Charlie", "Bravo" };
        java.util.Set<String> ids = new java.util.HashSet<String>();
        for (int i = 0; i < 4; i++)
        {
            Task t = (Task) again.getTaskList().get(i);
            assertEquals(names[i], t.getName());
            ids.add(t.getTaskId());
        }
        assertEquals(4, ids.size());
    }

    /**
     * A task row dragged by its header onto another row of its project (GridDropTarget.drop:
     * the drag's action, then the grid's transfer handler) is moved there with its Id, and the
     * project saves it there. Needs a display (Xvfb).
     */
    @Test
    public void aTaskRowDraggedByItsHeaderWithinItsProjectIsMoved() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Dragmoor");
        Task alpha = typeTask(project, "Alpha", "3");
        typeTask(project, "Bravo", "5");
        typeTask(project, "Charlie", "7");
        Task delta = typeTask(project, "Delta", "2");
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        String deltaId = delta.getTaskId();

        TaskGanttView.TaskGanttGrid grid = ganttGrid();
        // a press on Delta's selected row header starts the drag (Grid's mouseDragged)
        grid.selectRows(new int[] { rowOf(grid, delta) });
        grid.setDragActive(true);
        GridTransferHandler handler = (GridTransferHandler) grid.getCellPane().getTransferHandler();
        Transferable dragged = handler.createTransferable(grid.getCellPane());
        // released on Alpha's row: GridDropTarget's dragEnter and drop
        GridDropTarget target = (GridDropTarget) grid.getCellPane().getDropTarget();
        Rectangle onAlpha = grid.getCellRect(rowOf(grid, alpha), -1);
        Point at = new Point(onAlpha.x + 2, onAlpha.y + onAlpha.height / 2);
        target.dragMode = handler.hasStringFlavor(grid, dragged.getTransferDataFlavors());
        int action = target.computeDropAction(DnDConstants.ACTION_MOVE, at);
        handler.setDropPoint(at);
        handler.setMode(action);
        assertTrue(handler.importData(grid, dragged));
        handler.exportDone(grid.getCellPane(), dragged, action);

        String[] names = { "Alpha", "Delta", "Bravo", "Charlie" };
        assertEquals(4, project.getTaskCount());
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Task) project.getTaskList().get(i)).getName());
        Task moved = (Task) project.getTaskList().get(1);
        assertEquals(deltaId, moved.getTaskId());
        assertEquals(delta.getInternalId(), moved.getInternalId());
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        Project again = reopened(id);
        assertEquals(4, again.getTaskCount());
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Task) again.getTaskList().get(i)).getName());
        assertEquals(deltaId, ((Task) again.getTaskList().get(1)).getTaskId());
    }

    /**
     * A task row dragged by its header and released on its own row (GridDropTarget.drop, as in
     * the test above) moves nothing: the task keeps its place and its Id, and the project opens
     * so again after Save. Needs a display (Xvfb).
     */
    @Test
    public void aTaskRowDraggedByItsHeaderOntoItsOwnRowStaysInPlace() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Selfmoor");
        typeTask(project, "Reed", "2");
        typeTask(project, "Heron", "5");
        Task otter = typeTask(project, "Otter", "7");
        typeTask(project, "Kite", "3");
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        String otterId = otter.getTaskId();

        TaskGanttView.TaskGanttGrid grid = ganttGrid();
        grid.selectRows(new int[] { rowOf(grid, otter) });
        grid.setDragActive(true);
        GridTransferHandler handler = (GridTransferHandler) grid.getCellPane().getTransferHandler();
        Transferable dragged = handler.createTransferable(grid.getCellPane());
        // a slip of the hand: released on Otter's own row
        GridDropTarget target = (GridDropTarget) grid.getCellPane().getDropTarget();
        Rectangle onOtter = grid.getCellRect(rowOf(grid, otter), -1);
        Point at = new Point(onOtter.x + 2, onOtter.y + onOtter.height / 2);
        target.dragMode = handler.hasStringFlavor(grid, dragged.getTransferDataFlavors());
        int action = target.computeDropAction(DnDConstants.ACTION_MOVE, at);
        handler.setDropPoint(at);
        handler.setMode(action);
        handler.importData(grid, dragged);
        handler.exportDone(grid.getCellPane(), dragged, action);

        String[] names = { "Reed", "Heron", "Otter", "Kite" };
        assertEquals(4, project.getTaskCount());
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Task) project.getTaskList().get(i)).getName());
        assertSame(otter, project.getTaskList().get(2));
        assertEquals(otterId, otter.getTaskId());
        assertFalse("nothing to save", project.isModified());
        assertTrue(com.selsaza.psnext.projectplanner.actions.SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        Project again = reopened(id);
        assertEquals(4, again.getTaskCount());
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Task) again.getTaskList().get(i)).getName());
        assertEquals(otterId, ((Task) again.getTaskList().get(2)).getTaskId());
    }

    /** A Duration cell dragged onto another task's Duration copies its value in one undo step, named in plain words on the Edit menu (the grid needs a display) */
    @Test
    public void aDurationCellDraggedOntoAnotherIsOneUndoStepNamedInPlainWords() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        final Project project = newProject("Xi");
        Task alpha = typeTask(project, "Alpha", "3");
        Task charlie = typeTask(project, "Charlie", "7");
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getTaskFields().nameField, 100);
        columns.addColumnWithWidth(sandbox.getTaskFields().durationField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns)
        {
            @Override
            public ExtIterator getBackingIterator()
            {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        SchedulerFieldGrid grid = new SchedulerFieldGrid(sandbox, null, model, null, columns, true, true);

        // Alpha's Duration cell dragged and dropped onto Charlie's: the grid's own transfer handler
        grid.selectCell(0, 1);
        GridTransferHandler handler = (GridTransferHandler) grid.getBodyComponent().getTransferHandler();
        Transferable dragged = handler.createTransferable(grid.getBodyComponent());
        Rectangle target = grid.getCellRect(1, 1);
        handler.setDropPoint(new Point(target.x + target.width / 2, target.y + target.height / 2));
        handler.setMode(DnDConstants.ACTION_COPY);
        assertTrue(handler.importData(grid.getBodyComponent(), dragged));
        assertEquals(alpha.getDuration(), charlie.getDuration());
        assertEquals("Undo Drag and drop", sandbox.getUndoManager().getUndoPresentationName());
    }
}

