package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.criticalchain.actions.InsertBuffersAction;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Critical chain jobs on a Monday-to-Friday 8 h calendar (a project set up as PooledRiskJobsTest
 * does): Update CC Buffers, Chain Delink's reschedule and the task moves Resolve Resource
 * Contention makes.
 */
public class CritChainJobsTest
{
    static final long WORK_DAY = 8 * 3600000L;
    Sandbox sandbox;
    Project project;

    @Before
    public void setUp() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setWorkSchedule(new WorkSchedule(new PlainTimeZone(), "Standard"));
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    Task insert(Task after, String name, long days) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task t = new Task(sandbox, project);
        if (after == null)
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
        else
            assertTrue(project.insertAfter(t, after));
        t.initInserted();
        t.setName(name);
        t.setDuration(days * WORK_DAY);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    /** Test grows from 1 to 5 days: the selected project buffer becomes 50 % of 3 + 2 + 5 days. */
    @Test
    public void updateBuffersFollowsAChangedDuration() throws Exception
    {
        Task a = insert(null, "Design", 3);
        Task b = insert(a, "Build", 2);
        Task c = insert(b, "Test", 1);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.insertBuffers();
        project.updateSchedule();
        Task buffer = null;
        for (Object o : project.getTaskList())
            if (((Task) o).isBuffer())
                buffer = (Task) o;

        c.setDuration(5 * WORK_DAY);
        project.updateSchedule();
        ArrayList selected = new ArrayList();
        selected.add(buffer);
        assertEquals(1, project.updateCritChainTasks(selected));
        assertEquals(5 * WORK_DAY, buffer.getDuration());
    }

    /** Chain Delink on Build: Build and Test lose their predecessors and start with the project again. */
    @Test
    public void chainDelinkMovesTheUnlinkedTasksBack() throws Exception
    {
        Task a = insert(null, "Design", 3);
        Task b = insert(a, "Build", 2);
        Task c = insert(b, "Test", 1);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        assertTrue(c.getStart() > a.getStart());

        b.removeLinks();
        project.refresh();
        assertEquals(a.getStart(), b.getStart());
        assertEquals(a.getStart(), c.getStart());
        assertEquals(2 * WORK_DAY, b.getDuration());
        assertEquals(WORK_DAY, c.getDuration());
    }

    /** A leveling delay of a working day on a linked Build (its column, as on an unlinked task) puts a working day after Design's finish; leveling's move is kept in the same time. */
    @Test
    public void aLinkedTasksLevelingDelayIsWorkingTime() throws Exception
    {
        Task a = insert(null, "Design", 3);
        Task b = insert(a, "Build", 2);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        project.updateSchedule();
        long start = b.getStart();
        WorkSchedule calendar = project.getCalendar();
        b.setLevelingDelay(WORK_DAY);
        project.updateSchedule();
        assertEquals(WORK_DAY, calendar.getWorkingTime(start, b.getStart()));

        long later = calendar.findWorkEndDefault(calendar.findWorkEndDefault(b.getStart(), 3 * WORK_DAY), 1) - 1;
        b.moveStartTo(later);
        project.updateSchedule();
        assertEquals(later, b.getStart());
        assertEquals(4 * WORK_DAY, b.getLevelingDelay());
    }

    /** Design moved later than the project's start: a delinked Build goes to the project's start date and stays there after Remove Delays. */
    @Test
    public void delinkMovesToTheProjectStartDateNotTheEarliestTask() throws Exception
    {
        Task a = insert(null, "Design", 3);
        long projectStart = a.getStart();
        Task b = insert(a, "Build", 2);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        a.moveStartTo(a.getFinish());
        project.updateSchedule();
        assertTrue(a.getStart() > projectStart);

        b.removeLinks();
        project.refresh();
        assertEquals(projectStart, b.getStart());

        // Remove Delays: the delink was no delay, Design's move (kept as one, as leveling's) is undone
        b.setLevelingDelay(0L);
        a.setLevelingDelay(0L);
        project.refresh();
        assertEquals(projectStart, b.getStart());
        assertEquals(projectStart, a.getStart());
    }

    /**
     * Leveling aligns each task to its project's status date: without one (a new project) the
     * tasks stay; a move over a weekend keeps the task's working duration.
     */
    @Test
    public void levelingMovesKeepTheWorkingDurations() throws Exception
    {
        Task a = insert(null, "Design", 3);
        long start = a.getStart();
        a.alignTo(project.getStatusDate());
        project.reschedule();
        assertEquals(start, a.getStart());
        assertEquals(3 * WORK_DAY, a.getDuration());

        assertTrue(a.moveStartTo(start + 3 * 86400000L));
        assertEquals(3 * WORK_DAY, a.getDuration());
    }

    /**
     * Identify CC: Docs waits for Design without a link (as leveling leaves it); the chain is
     * traced back from Docs over the tasks that finish before it starts, so both are marked.
     */
    @Test
    public void identifyChainFollowsTheScheduledStarts() throws Exception
    {
        Task design = insert(null, "Design", 3);
        Task docs = insert(design, "Docs", 2);
        project.updateSchedule();
        assertTrue(docs.moveStartTo(design.getFinish()));
        project.updateSchedule();

        new CritChain(sandbox, project).scheduleChain();
        assertTrue(docs.isSyncRequired());
        assertTrue(design.isSyncRequired());
        // the On Critical Chain column shows the marks
        assertTrue(docs.isOnCriticalChain() && design.isOnCriticalChain());
    }

    /** Pooled Risk, 20 runs of its default formula NormalDistr(Duration, Duration*0.20): the tasks keep their durations. */
    @Test
    public void pooledRiskLeavesTheTaskDurations() throws Exception
    {
        Task design = insert(null, "Design", 3);
        Task build = insert(design, "Build", 2);
        new TaskLink(sandbox, design, build).setTasks(design, build);
        project.updateSchedule();
        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.insertBuffers();
        project.updateSchedule();

        PooledRiskSetUpDialog.Options options = new PooledRiskSetUpDialog.Options(sandbox);
        options.setIterationCount(20);
        new PooledRiskSetUpDialog.PooledRiskSimulator(project, options, project.getStartDate()).run();
        assertEquals(3 * WORK_DAY, design.getDuration());
        assertEquals(2 * WORK_DAY, build.getDuration());
    }

    /** Switch to Tracking Mode locks the chain (Save CC Budget needs it); Planning Mode unlocks it. */
    @Test
    public void trackingModeLocksTheChain() throws Exception
    {
        project.setMode(1);
        assertFalse(project.isChainLocked());
        project.switchToTrackingMode();
        assertTrue(project.isTrackingMode());
        assertTrue(project.isChainLocked());
        project.switchToPlanningMode();
        assertFalse(project.isChainLocked());
    }

    /**
     * Synchronize Projects' rule: the planner's instance id (4) names no project of the list, so
     * with a second project open the action finds one project after the first.
     */
    @Test
    public void synchronizeSeesTheOpenProjectsByTheirIds() throws Exception
    {
        Project second = new Project(sandbox, true, 1);
        second.initDefaults();
        sandbox.addProject(4L, second);
        DeluxeProjectList projects = sandbox.getProjectList();
        assertTrue(projects.contains(second.getInternalId()));
        assertFalse(projects.contains(4L));
        com.selsaza.psnext.util.ExtIterator it = projects.iterator(4L);
        it.next();
        assertTrue(it.hasNext());
    }

    /** Synchronize Projects: a project without sync dates has no bounds; one is moved to the date asked. */
    @Test
    public void synchronizeMovesAProjectToItsBound() throws Exception
    {
        Task design = insert(null, "Design", 3);
        project.updateSchedule();
        assertTrue(project.getPeriodEp() < 0 && project.getPeriodEq() < 0);
        long nextWeek = design.getStart() + 7 * 86400000L;
        assertTrue(CritChain.moveProjectFinishTowardDate(project, nextWeek));
        assertEquals(nextWeek, project.getStartTimeValue());
        assertEquals(nextWeek, design.getStart());
        assertEquals(3 * WORK_DAY, design.getDuration());
    }

    /** Synchronize Projects, as its dialog's OK runs it, closes its edit: a later insert is the one Undo names. */
    @Test
    public void synchronizeProjectsLeavesTheUndoLabelToLaterEdits() throws Exception
    {
        Task design = insert(null, "Design", 3);
        project.updateSchedule();
        sandbox.getActionManager().beginAction("Synch_Projs", 102);
        new CritChain(sandbox).mergeProjects(new com.selsaza.psnext.util.LinkedNodeList<Object>());
        sandbox.getActionManager().endAction();
        insert(design, "Build", 2);
        assertFalse(sandbox.getUndoManager().isSequenceActive());
        assertEquals("Undo Insert after", sandbox.getUndoManager().getUndoPresentationName());
    }

    /** Insert CC Buffers, its dialog's OK: the views are told once its edit is closed, so Undo names it. */
    @Test
    public void insertBuffersTellsTheViewsAfterItsEdit() throws Exception
    {
        Task design = insert(null, "Design", 3);
        Task build = insert(design, "Build", 2);
        new TaskLink(sandbox, design, build).setTasks(design, build);
        project.updateSchedule();
        project.setMode(1);
        final String[] undo = new String[1];
        sandbox.getChangeBroadcaster().addListener((source, type) -> {
            if (type == 102)
                undo[0] = sandbox.getUndoManager().getUndoPresentationName();
        });
        EventQueue.invokeLater(() -> new InsertBuffersAction(sandbox, 0).actionPerformed(null));
        InsertBuffersDialog dialog = null;
        for (int i = 0; i < 150 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof InsertBuffersDialog && w.isShowing())
                    dialog = (InsertBuffersDialog) w;
        }
        EventQueue.invokeLater(dialog.getRootPane().getDefaultButton()::doClick);
        EventQueue.invokeAndWait(() -> { });
        assertEquals("Undo Insert buffers", undo[0]);
    }
}
