package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Critical chain buffers and the pooled risk simulation as InsertBuffersAction and
 * PooledRiskSetUpDialog run them (a project set up as PlannerJobsTest does).
 */
public class PooledRiskJobsTest
{
    static final long DAY = 86400000L;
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

    /**
     * Insert CC Buffers with "Percent of duration" 50 % (buffer type 2), then Pooled Risk with its
     * default formula NormalDistr(Duration, Duration*0.20), as the setup dialog's OK runs it.
     */
    @Test
    public void pooledRiskMovesTheProjectBuffer() throws Exception
    {
        Task a = insert(null, "A", 2 * DAY);
        Task b = insert(a, "B", 4 * DAY);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        project.updateSchedule();

        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.insertBuffers();
        project.updateSchedule();
        Task buffer = null;
        for (Object o : project.getTaskList())
            if (((Task) o).isBuffer())
                buffer = (Task) o;
        assertEquals(3 * DAY, buffer.getFinish() - buffer.getStart());

        PooledRiskSetUpDialog.Options options = new PooledRiskSetUpDialog.Options(sandbox);
        options.setIterationCount(20);
        PooledRiskSetUpDialog.PooledRiskSimulator simulator =
                new PooledRiskSetUpDialog.PooledRiskSimulator(project, options, project.getStartDate());
        simulator.run();
        assertTrue(simulator.isFinished());
        assertEquals(20, simulator.getCompletedRuns());
        assertTrue(buffer.getRiskBuffer().getValue() >= b.getFinish());
        // the buffer keeps a size: from the chain's end to the sampled finish
        long size = buffer.getFinish() - buffer.getStart();
        assertTrue(size > 0);
        assertEquals(b.getFinish(), buffer.getStart());
        // without "Recalculate buffer start and duration" the buffer keeps the size it had
        options.setRecalcBufferStart(false);
        new PooledRiskSetUpDialog.PooledRiskSimulator(project, options, project.getStartDate()).run();
        assertEquals(size, buffer.getFinish() - buffer.getStart());
    }

    /** Critical Chain > Dissolve Buffers (and Insert Buffers' "Remove existing buffers") drops only the buffers. */
    @Test
    public void dissolveBuffersKeepsTheChainTasks() throws Exception
    {
        Task a = insert(null, "A", 2 * DAY);
        Task b = insert(a, "B", 4 * DAY);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        project.updateSchedule();
        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.insertBuffers();
        assertEquals(3, project.getTaskList().size());

        project.deleteAllTasks();
        assertEquals(2, project.getTaskList().size());
        for (Object o : project.getTaskList())
            assertFalse(((Task) o).isBuffer());
    }

    /**
     * On a Monday-to-Friday 8 h calendar, "Percent of duration" 50 % gives the project buffer half
     * the chain's working time (3 + 2 + 1 days give 3 days), not half of the calendar spans.
     */
    @Test
    public void bufferIsAShareOfTheWorkingDurations() throws Exception
    {
        project.setWorkSchedule(new WorkSchedule(new PlainTimeZone(), "Standard"));
        long workDay = 8 * 3600000L;
        Task a = insert(null, "Design", DAY);
        a.setDuration(3 * workDay);
        Task b = insert(a, "Build", DAY);
        b.setDuration(2 * workDay);
        Task c = insert(b, "Test", DAY);
        c.setDuration(workDay);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();

        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.insertBuffers();
        project.updateSchedule();
        for (Object o : project.getTaskList())
            if (((Task) o).isBuffer())
                assertEquals(3 * workDay, ((Task) o).getDuration());
    }

    /** Insert CC Buffers' "Round up to nearest": 25 % of 6 working days (1.5 days) gives 2 days, or 12 h by the hour */
    @Test
    public void bufferIsRoundedUpToTheUnitOfTheBufferDialog() throws Exception
    {
        project.setWorkSchedule(new WorkSchedule(new PlainTimeZone(), "Standard"));
        long workDay = 8 * 3600000L;
        Task a = insert(null, "Design", DAY);
        a.setDuration(6 * workDay);
        project.updateSchedule();
        project.setCritChainParams(2, 0.0, 0.25, 0L);
        for (TimeScale unit : new TimeScale[] { TimeScale.day, TimeScale.hour }) {
            // InsertBuffersDialog.Options.writeTo on OK
            project.setTimeScale(unit);
            project.deleteAllTasks();
            project.insertBuffers();
            assertEquals(2, project.getTaskList().size());
            for (Object o : project.getTaskList())
                if (((Task) o).isBuffer())
                    assertEquals(unit == TimeScale.day ? 2 * workDay : 12 * 3600000L, ((Task) o).getDuration());
        }
    }

    /** Insert CC Buffers with "Insert additional project buffers" chosen on a project that connected
        dangling chains to the project buffer: OK keeps that choice, and the dialog opens on it again */
    @Test
    public void theDanglingChainsChoiceOfTheBufferDialogIsKept() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        project.setCritChainParams(2, 0.0, 0.5, 0L);
        project.setConnectToProjectBuffer(true);
        InsertBuffersDialog dialog = new InsertBuffersDialog(project, false);
        assertTrue(dialog.connectToProjectBufferRadio.isSelected());
        dialog.insertProjectBuffersRadio.setSelected(true);
        dialog.onOk(null);
        assertTrue(dialog.getAccepted());
        assertFalse(project.isConnectToProjectBuffer());
        InsertBuffersDialog again = new InsertBuffersDialog(project, false);
        assertTrue(again.insertProjectBuffersRadio.isSelected());
        again.dispose();
    }
}
