/*
 * Runs Save CC Budget's OK against a one-task project and checks that it stores a baseline without
 * moving the task. Each test gets a fresh exclusive static container with access control off, and
 * tearDown restores both. setUp builds one project on the Standard work schedule and registers it
 * with the sandbox as open and under id 0. The test skips itself when no display exists, because
 * building the dialog needs one.
 */
package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Critical Chain > Save CC Budget (SaveCritChainBudgetAction's BaselineDialog in its critical
 * chain form) on a project set up as CritChainJobsTest does; needs a display for the dialog.
 */
public class CritChainBudgetTest
{
    /**
     * Milliseconds in an 8-hour working day, 8 × 3,600,000 = 28,800,000, so 3 * WORK_DAY is three
     * working days on the Standard schedule.
     */
    static final long WORK_DAY = 8 * 3600000L;
    Sandbox sandbox;
    Project project;

    @Before
    public void setUp() throws Exception
    {
        // Assume marks the test as skipped rather than failed on a headless run.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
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

    /** Baseline 1 ticked, OK: the budget goes into the baseline and the tasks keep their durations. */
    @Test
    public void savedBudgetLeavesTheTaskDurations() throws Exception
    {
        // The undo operation brackets the insert so that it is recorded as one edit.
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task design = new Task(sandbox, project);
        assertTrue(project.insertBefore(design, project.getAnchorTask()));
        design.initInserted();
        design.setName("Design");
        design.setDuration(3 * WORK_DAY);
        sandbox.getUndoManager().endOperation();
        // The schedule is computed before start and finish are read, so the saved values are the
        // scheduled dates the dialog must leave alone.
        project.updateSchedule();
        long start = design.getStart();
        long finish = design.getFinish();

        BaselineDialog dialog = new BaselineDialog(sandbox, project, null, true, null, true);
        // Index 0 is the first baseline, which getBaselineDate(0) reads below.
        dialog.baselineSelected[0] = Boolean.TRUE;
        // okButton is private, so it is read by reflection to make the event's source the dialog's
        // own OK button.
        java.lang.reflect.Field ok = BaselineDialog.class.getDeclaredField("okButton");
        ok.setAccessible(true);
        dialog.actionPerformed(new ActionEvent(ok.get(dialog), ActionEvent.ACTION_PERFORMED, "OK"));

        // This passes only if the first baseline now holds a date of zero or later.
        assertTrue(project.getBaselineDate(0) >= 0);
        assertEquals(start, design.getStart());
        assertEquals(finish, design.getFinish());
        assertEquals(3 * WORK_DAY, design.getDuration());
    }
}
