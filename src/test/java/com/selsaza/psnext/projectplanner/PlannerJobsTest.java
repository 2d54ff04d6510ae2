package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The planner's jobs without a window, along the path its actions take: a new project (as
 * NewAction.execute builds it), tasks inserted (TaskGrid's insert listener), indent/outdent
 * (TaskGrid's in/outdent listener), links and scheduling, critical chain buffers
 * (InsertBuffersAction), undo/redo and the field engine's values of a task.
 */
public class PlannerJobsTest
{
    static final long DAY = 86400000L;
    Sandbox sandbox;
    Project project;

    @Before
    public void setUp() throws Exception
    {
        StaticContainer.createExclusiveContainer();
        // no client user logged in here: a domain without access control
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        // NewAction.execute, up to its dialog
        project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        // a calendar whose whole week is working time: durations here are elapsed time
        project.setWorkSchedule(com.selsaza.psnext.framework.WorkSchedule.createDefault());
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    /** TaskGrid.InsertAfterListener: a task after the given one (or at the end of the project) */
    Task insert(Task after, String name, long duration) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task t = new Task(sandbox, project);
        if (after == null)
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
        else
            assertTrue(project.insertAfter(t, after));
        t.initInserted();
        t.setName(name);
        t.setDuration(duration);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    void inOutDent(boolean indent, Task... tasks) throws Exception
    {
        sandbox.getUndoManager().beginOperation(indent ? "Indent_Tasks" : "Outdent_Tasks", 101);
        CollectionExtIterator it = new CollectionExtIterator(new ArrayList(Arrays.asList(tasks)));
        if (indent)
            project.indent(it);
        else
            project.outdent(it);
        Task.refreshOutline(it);
        project.updateOutline();
        sandbox.getUndoManager().endOperation();
    }

    @Test
    public void indentRollsTheNewSummaryUp() throws Exception
    {
        Task a = insert(null, "A", 2 * DAY);
        Task b = insert(a, "B", 3 * DAY);
        Task c = insert(b, "C", 1 * DAY);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        inOutDent(true, b, c);
        assertTrue(a.isSummary());
        assertEquals(b.getStart(), a.getStart());
        assertEquals(c.getFinish(), a.getFinish());
        // outdented, the summary spans its one subtask left
        inOutDent(false, c);
        assertEquals(b.getFinish(), a.getFinish());
    }

    /** "Dig" 2 d linked to "Pour": "Form" 1 d indented under Dig, then made 3 d; Pour follows Dig's rolled-up finish each time */
    @Test
    public void aSuccessorOfASummaryFollowsItsSubtasks() throws Exception
    {
        Task dig = insert(null, "Dig", 2 * DAY);
        Task form = insert(dig, "Form", 1 * DAY);
        Task pour = insert(form, "Pour", 3 * DAY);
        new TaskLink(sandbox, dig, pour).setTasks(dig, pour);
        project.updateSchedule();
        inOutDent(true, form);
        project.updateSchedule();
        assertEquals(form.getFinish(), dig.getFinish());
        assertEquals(dig.getFinish(), pour.getStart());
        form.setDuration(3 * DAY);
        project.updateSchedule();
        assertEquals(dig.getFinish(), pour.getStart());
    }

    /** Chain Link (TaskLink.create, then the refresh) from "Beta" to the summary "Gamma": Gamma's subtask "Delta" starts after Beta */
    @Test
    public void aSubtaskFollowsItsSummarysPredecessor() throws Exception
    {
        Task beta = insert(null, "Beta", 2 * DAY);
        Task gamma = insert(beta, "Gamma", DAY);
        Task delta = insert(gamma, "Delta", 2 * DAY);
        inOutDent(true, delta);
        TaskLink.create(sandbox, beta, gamma);
        sandbox.getProjectManager().refreshAll();
        assertEquals(beta.getFinish(), delta.getStart());
        assertEquals(delta.getStart(), gamma.getStart());
        // the Gantt's early region of the summary starts with it
        assertEquals(gamma.getStart(), gamma.getEarlyStart());
        // Chain Delink on Gamma (TaskGrid.ChainDelinkListener): its subtask goes back to the project's start
        gamma.removeLinks();
        sandbox.getProjectManager().refreshAll();
        assertEquals(beta.getStart(), delta.getStart());
        assertEquals(beta.getStart(), gamma.getStart());
    }

    /** Chain Link of a summary and its own subtask, either way, is refused: no link, and the dates stay where they are */
    @Test
    public void aSummaryIsNotLinkedToItsOwnSubtask() throws Exception
    {
        Task alpha = insert(null, "Alpha", 3 * DAY);
        Task beta = insert(alpha, "Beta", 2 * DAY);
        inOutDent(true, beta);
        long start = beta.getStart();
        for (Task[] pair : new Task[][] { { alpha, beta }, { beta, alpha } }) {
            try {
                TaskLink.create(sandbox, pair[0], pair[1]);
                fail("linked " + pair[0].getName() + " to " + pair[1].getName());
            } catch (TaskLink.CircularException expected) {
            }
        }
        sandbox.getProjectManager().refreshAll();
        sandbox.getProjectManager().refreshAll();
        assertEquals(0, beta.getPredecessorCount() + alpha.getPredecessorCount());
        assertEquals(start, beta.getStart());
        assertEquals(start, alpha.getStart());
    }

    /** Delete on a summary (TaskGrid.DeleteListener) takes its subtasks; Undo brings them back under it */
    @Test
    public void aDeletedSummaryTakesItsSubtasks() throws Exception
    {
        Task sync = insert(null, "Sync", DAY);
        Task one = insert(sync, "Sync1", DAY);
        Task two = insert(one, "Sync2", DAY);
        inOutDent(true, one, two);
        sandbox.getUndoManager().beginOperation("Delete_Tasks", 103);
        assertTrue(project.deleteTask(sync));
        sandbox.getUndoManager().endOperation();
        assertEquals(0, project.getTaskCount());
        sandbox.getUndoManager().undo();
        assertEquals(3, project.getTaskCount());
        assertSame(sync, one.getParent());
        assertSame(sync, two.getParent());
    }

    @Test
    public void plannerJobs() throws Exception
    {
        Task a = insert(null, "A", 2 * DAY);
        Task b = insert(a, "B", 3 * DAY);
        Task c = insert(b, "C", 1 * DAY);
        assertEquals(3, project.getTaskCount());
        assertSame(b, project.getNextTask(a));

        // outline
        inOutDent(true, b);
        assertSame(a, b.getParent());
        assertEquals(1, b.getLevel());
        inOutDent(false, b);
        assertNull(b.getParent());
        assertEquals(0, b.getLevel());

        // links and scheduling: a -> b -> c finish to start
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        // (a keeps the span it had as b's summary)
        assertEquals(a.getFinish(), b.getStart());
        assertEquals(b.getFinish(), c.getStart());
        assertEquals(c.getStart() + DAY, c.getFinish());

        // a longer predecessor pushes its successors; the chain refresh schedules again
        a.setDuration(4 * DAY);
        project.refreshChain();
        assertEquals(a.getFinish(), b.getStart());
        assertEquals(b.getStart() + 3 * DAY, b.getFinish());
        assertEquals(b.getFinish(), c.getStart());

        // field engine
        SampleTask st = sandbox.getSampleTask();
        assertEquals("B", st.nameField.getData(sandbox, b, null).toString());
        assertEquals(3 * DAY, ((FieldDurationData) st.durationField.getData(sandbox, b, null)).getDuration());
        assertEquals(b.getStart(), ((FieldDateData) st.scheduledStart.getData(sandbox, b, null)).getTime());

        // undo / redo of an indent
        inOutDent(true, c);
        assertSame(b, c.getParent());
        sandbox.getUndoManager().undo();
        assertNull(c.getParent());
        sandbox.getUndoManager().redo();
        assertSame(b, c.getParent());
        inOutDent(false, c);

        // undo / redo of a link
        sandbox.getUndoManager().beginOperation("Link_Tasks", 101);
        new TaskLink(sandbox, a, c).setTasks(a, c);
        sandbox.getUndoManager().endOperation();
        assertEquals(2, c.getPredecessorCount());
        sandbox.getUndoManager().undo();
        assertEquals(1, c.getPredecessorCount());
        sandbox.getUndoManager().redo();
        assertEquals(2, c.getPredecessorCount());

        // undo / redo of an insertion
        Task d = insert(c, "D", DAY);
        assertEquals(4, project.getTaskCount());
        sandbox.getUndoManager().undo();
        assertEquals(3, project.getTaskCount());
        sandbox.getUndoManager().redo();
        assertEquals(4, project.getTaskCount());

        // critical chain buffers, as InsertBuffersAction runs them: a project buffer of half the
        // chain's durations after the tasks that end the chain (the buffer dialog's 50 % is 0.5)
        project.setCritChainParams(1, 0.5, 0.25, 0L);
        project.updateSchedule();
        sandbox.getUndoManager().beginTransaction("Insert_Buffers", 101);
        project.insertBuffers();
        project.updateSchedule();
        project.refreshChain();
        sandbox.getUndoManager().endTransaction();
        assertTrue(project.hasBufferTask());
        Task buffer = null;
        for (Object o : project.getTaskList())
            if (((Task) o).isBuffer())
                buffer = (Task) o;
        long chain = a.getDuration() + b.getDuration() + c.getDuration() + d.getDuration();
        // rounded up to the dialog's "Round up to nearest" unit, a day by default
        assertEquals(CritChain.roundUpToScale(chain / 2, project.getTimeScale()), buffer.getDuration());
        assertEquals(Math.max(c.getFinish(), d.getFinish()), buffer.getStart());

        // UpdateBuffersAction with the dialog's default method, the sum of squares: the root of the
        // squared durations of the tasks leading into the buffer (C and D, and A and B before C),
        // the chain insertBuffers measures
        project.setCritChainParams(0, 0.0, 0.0, 0L);
        assertEquals(1, project.updateCritChainTasks(new ArrayList(Arrays.asList(buffer))));
        assertEquals(CritChain.roundUpToScale(CritChain.sqrtBufferLength(Arrays.asList(a, b, c, d), 0L, new ArrayList<Task>()), project.getTimeScale()), buffer.getDuration());
    }
    @Test
    public void outlineRearrangedShowsTheProjectNodeOverItsTasks() throws Exception
    {
        Task a = insert(null, "A", DAY);
        Task b = insert(a, "B", DAY);
        // OutlineRearrangeDialog: spread horizontally beneath, the project node included
        OutlineView.rearrange(project, false, true);
        assertEquals(0, project.getNode().getPosY());
        assertEquals(1, a.getNode().getPosY());
        assertEquals(1, b.getNode().getPosY());
        assertTrue(a.getNode().getPosX() != b.getNode().getPosX());
        // NodeView draws a node from the fields of its provider
        assertSame(project, ((FieldDataProviderProvider) project.getNode()).getFieldDataProvider());
    }

    @Test
    public void outlineRearrangedStacksTheSubtasksOfTheTopLevelTasks() throws Exception
    {
        Task a = insert(null, "A", DAY);
        Task b = insert(a, "B", DAY);
        Task c = insert(b, "C", DAY);
        inOutDent(true, b, c);
        // OutlineRearrangeDialog: spread vertically beneath, the project node left out
        OutlineView.rearrange(project, true, false);
        assertEquals(b.getNode().getPosX(), c.getNode().getPosX());
        assertEquals(b.getNode().getPosY() + 1, c.getNode().getPosY());
    }

    @Test
    public void outlineAndNetworkViewsShowTheTasks() throws Exception
    {
        Task a = insert(null, "A", DAY);
        Task b = insert(a, "B", DAY);
        // the outline view opens on the project over its tasks, each where OutlineView lays it out
        assertEquals(0, project.getNode().getPosY());
        assertEquals(1, a.getNode().getPosY());
        assertTrue(a.getNode().getPosX() >= 0 && b.getNode().getPosX() > a.getNode().getPosX());
        // the network view shows the linked tasks its Rearrange places (NetworkRearrangeDialog)
        new TaskLink(sandbox, a, b).setTasks(a, b);
        assertFalse(a.isNetworkNodeFlagged());
        NetworkView.rearrangeTasks(project, null);
        assertTrue(a.isNetworkNodeFlagged() && b.isNetworkNodeFlagged());
        assertTrue(a.getActiveNetworkNode().getPosX() < b.getActiveNetworkNode().getPosX());
    }

    @Test
    public void aTypedDurationMovesTheProjectFinish() throws Exception
    {
        Task a = insert(null, "A", DAY);
        project.updateSchedule();
        long finish = a.getFinish();
        // the task grid's duration column: six days of the default day's working time
        sandbox.getSampleTask().durationField.putData(sandbox, a, "6", (Slot) null, (FieldFormat) null);
        assertTrue(a.getFinish() > finish);
        assertEquals(a.getFinish(), project.getFinishTimeValue());
    }

    @Test
    public void aBarStyleOfAnOldGanttSpanIsThePaletteStyleOfItsIndex() throws Exception
    {
        // a Gantt bar region stored before version 1 holds a span: its second palette style (index 1)
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(1);
        out.writeBoolean(true);
        out.writeObject(java.awt.Color.black);
        out.writeObject(java.awt.Color.blue);
        out.close();
        GanttSpan span = new GanttSpan();
        span.readExternal(new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(GanttSpan.createDrawers(true)[1].getClass(), span.createDrawer().getClass());
    }
}
