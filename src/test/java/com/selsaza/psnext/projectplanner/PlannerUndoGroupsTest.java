/*
 * Tests how the planner's edits sit in the sandbox's undo history when driven through a logged-in
 * client that is started once for the whole class. Each test runs its body on the AWT event thread
 * through invokeAndWait, stores any Throwable in a one-element array and rethrows it on the JUnit
 * thread. Most tests build a fresh project in the shared sandbox and bracket one change with the
 * same begin and end calls a planner command uses. They then check that undo restores the earlier
 * state and, where present, that redo applies the change again. Every test uses admin.sandbox, so
 * its undo history carries over from test to test. For that reason the checks only look at the
 * most recent step, and each bracket must be closed before undo is called.
 */
package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxEditSupport;
import com.selsaza.psnext.projectplanner.actions.SavePublishAction;
import com.selsaza.psnext.util.Util;

import java.awt.EventQueue;

import org.apache.log4j.AppenderSkeleton;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Log;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner's undo groups behind the log-in (LoggedInClient): a paste, cut or clear that
 * changed nothing cancels its group and then ends it (SchedulerFieldGrid), and an operation that
 * fails aborts and then ends (TaskGrid); the history before them stays undoable and later edits
 * are recorded.
 */
public class PlannerUndoGroupsTest
{
    /**
     * Shared by every test and created once, so its sandbox and that sandbox's undo history
     * persist across tests, which JUnit may run in any order.
     */
    static LoggedInClient admin;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Logs in before any test runs. Each test then reaches the sandbox through this client's
        // sandbox field.
        admin = LoggedInClient.start("plannerundo");
    }

    @AfterClass
    public static void clientModeOff()
    {
        // Util's client mode is a static setting, so it is turned off after the last test and does
        // not carry into whatever runs next in the same JVM.
        Util.setClientMode(false);
    }

    /** a new task typed into the Gantt grid's blank row, one undo step */
    Task addTask(Sandbox sandbox, Project project)
    {
        // The creation gets its own operation, so one undo removes exactly this task. runGroups
        // depends on this when it counts tasks after two undos.
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        Task task = new Task(sandbox, project);
        project.addTask(task);
        // Must pair with the begin above. An operation left open keeps the sequence active, which
        // runGroups checks with isSequenceActive.
        sandbox.getUndoManager().endOperation();
        return task;
    }

    @Test
    public void cancelledAndAbortedGroupsKeepTheHistoryAndTheNesting() throws Throwable
    {
        // on the event thread, as the grid's commands run
        final Throwable[] failure = new Throwable[1];
        // invokeAndWait blocks until the lambda has run on the event thread. A failed assertion
        // there would only reach the event thread's exception handler, so it is caught and kept in
        // failure[0].
        EventQueue.invokeAndWait(() -> {
            try {
                runGroups();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Rethrown here on the test thread, so JUnit reports what failed on the event thread.
        if (failure[0] != null)
            throw failure[0];
    }

    @Test
    public void typedDurationIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                // Read outside any operation, so it is the value the single undo below must return
                // to.
                long before = task.getDuration();
                // the Duration cell typed over, as the grid commits it in its own step
                sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
                // Adds three days to the duration: 3 × 86,400,000 = 259,200,000 ms.
                task.setDuration(before + 3 * 86400000L);
                sandbox.getUndoManager().endOperation();
                assertNotEquals(before, task.getDuration());
                // One undo takes back the whole operation opened above, not just part of it.
                sandbox.getUndoManager().undo();
                assertEquals(before, task.getDuration());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** a bar's finish dragged later in the Gantt (DragFinishHandler), then Undo; a summary's finish is not dragged */
    @Test
    public void aFinishDraggedInTheGanttStretchesTheTaskAndIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                // A one-day duration gives the task a finish that can be read and moved.
                task.setDuration(86400000L);
                long finish = task.getFinish();
                // A leaf task is stretchable. The check at the end shows that the same task stops
                // being stretchable once it has a subtask.
                assertTrue(task.isStretchable());
                // The drag is bracketed with beginEdit and endEdit instead of beginOperation. Undo
                // still treats the bracket as a single step.
                sandbox.getUndoManager().beginEdit("Modify_Duration", 101);
                // moveFinish takes an absolute time: two days (172,800,000 ms) past the old
                // finish. The next assertion expects the finish to land exactly there.
                task.moveFinish(finish + 2 * 86400000L);
                sandbox.getUndoManager().endEdit();
                assertEquals(finish + 2 * 86400000L, task.getFinish());
                sandbox.getUndoManager().undo();
                assertEquals(finish, task.getFinish());
                Task sub = addTask(sandbox, project);
                // Indenting the newly added row puts it under task, the row above, which turns
                // task into a summary.
                project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(sub))));
                assertFalse(task.isStretchable());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Build's Duration typed longer through its field, then Undo: the project's finish rolls back up */
    @Test
    public void undoneDurationReschedulesTheProject() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                sandbox.addProject(4L, project);
                Task build = addTask(sandbox, project);
                build.setDuration(2 * 86400000L);
                // Rescheduling before reading makes the recorded project finish reflect the
                // two-day task.
                project.reschedule();
                long finish = project.getFinishTimeValue();
                sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
                // Replaces the two days with five (432,000,000 ms) in day units, written through
                // the Duration field as a grid cell writes it. The next assertion expects the
                // project's finish to have moved.
                new Task.DurationField(sandbox).putData(sandbox, build, new com.selsaza.psnext.fieldengine.FieldDurationData(sandbox, 5 * 86400000L, com.selsaza.psnext.framework.TimeScale.day), null, null);
                sandbox.getUndoManager().endOperation();
                assertNotEquals(finish, project.getFinishTimeValue());
                sandbox.getUndoManager().undo();
                // After undo the project finish must equal the value read before the operation.
                assertEquals(finish, project.getFinishTimeValue());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Edit > Dissolve of a summary (TaskGrid's DissolveListener) moves its subtasks up under its parent; Undo puts the
        outline back as it was and Redo dissolves it again */
    @Test
    public void undoOfADissolveRestoresTheOutlineAndRedoRepeatsIt() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task phase = addTask(sandbox, project);
                Task walls = addTask(sandbox, project);
                Task brick = addTask(sandbox, project);
                Task trim = addTask(sandbox, project);
                // Both indents share one operation. First walls and brick go under phase, then
                // brick goes under walls. The result is phase > walls > brick, with trim still at
                // the top level.
                sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
                project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Arrays.asList(walls, brick))));
                project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(brick))));
                sandbox.getUndoManager().endOperation();
                assertSame(walls, brick.getParentTask());
                // Snapshot of the row order. It is compared after each undo, so the order of the
                // outline must come back as well as the parents.
                java.util.List outline = new java.util.ArrayList(project.getTaskList());
                // Walls dissolved, then Phase (the top-level summary)
                for (Task[] summaryAndChild : new Task[][] { { walls, brick }, { phase, walls } }) {
                    // Each pair is a summary and one of its subtasks. Walls' child brick must move
                    // to phase. Phase's child walls must become top level, because phase's parent
                    // is null.
                    Task summary = summaryAndChild[0], child = summaryAndChild[1];
                    Task parent = summary.getParentTask();
                    sandbox.getUndoManager().beginOperation("Dissolve_Tasks", 101);
                    // dissolveTask lifts the subtasks, and the summary row is removed separately.
                    // Both happen in the same operation, so a single undo restores both.
                    assertTrue(project.dissolveTask(summary));
                    summary.remove(sandbox, project);
                    sandbox.getUndoManager().endOperation();
                    assertSame(parent, child.getParentTask());
                    sandbox.getUndoManager().undo();
                    // Compared as plain lists, so both the members and their order must match the
                    // snapshot.
                    assertEquals(outline, new java.util.ArrayList(project.getTaskList()));
                    assertSame(walls, brick.getParentTask());
                    assertSame(phase, walls.getParentTask());
                    assertNull(phase.getParentTask());
                    assertNull(trim.getParentTask());
                    // Redo replays the whole dissolve. The child moves up again and the summary is
                    // again missing from the task list.
                    sandbox.getUndoManager().redo();
                    assertSame(parent, child.getParentTask());
                    assertFalse(project.getTaskList().contains(summary));
                    // Undone once more so the second pass starts from the same outline and the
                    // snapshot still holds.
                    sandbox.getUndoManager().undo();
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** a start typed in Project Info's form moves the tasks with it, and the dialog's one undo step puts both back */
    @Test
    public void aStartTypedInProjectInfoMovesTheTaskAndIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                java.util.Calendar c = java.util.Calendar.getInstance();
                // clear() empties every calendar field first, so seconds and milliseconds are zero
                // and not taken from the current time.
                c.clear();
                c.set(2026, java.util.Calendar.DECEMBER, 21, 8, 0);
                long monday = c.getTimeInMillis();
                // One week later: 7 × 86,400,000 = 604,800,000 ms.
                long nextMonday = monday + 7 * 86400000L;
                project.setStartTimeValue(monday);
                Task build = addTask(sandbox, project);
                build.setStart(monday);
                // Sixteen hours (57,600,000 ms). The checks after the move expect the duration to
                // be unchanged.
                build.setDuration(16 * 3600000L);
                long finish = build.getFinish();
                // ProjectInfoAction's step, the form's field written as ReportInputField writes it
                sandbox.getUndoManager().beginStep("Modify_Project", 102);
                // Writing the project's start constraint through its field moves the task as well.
                // build must then start at nextMonday with the same duration.
                new Project.StartConstraintField(sandbox).putData(sandbox, project, new com.selsaza.psnext.fieldengine.FieldDateData(sandbox, nextMonday), null, null);
                sandbox.getUndoManager().endStep();
                assertEquals(nextMonday, build.getStart());
                assertEquals(16 * 3600000L, build.getDuration());
                // One undo has to restore the constraint and the task's start and finish together.
                sandbox.getUndoManager().undo();
                assertEquals(monday, project.getStartConstraint());
                assertEquals(monday, build.getStart());
                assertEquals(finish, build.getFinish());
                // Redo has to move the task again, not just restore the constraint.
                sandbox.getUndoManager().redo();
                assertEquals(nextMonday, build.getStart());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Synchronize Projects moves a task of a project to a later date by moving the project's start (CritChain.moveTaskTowardDate); its undo puts the start and the assignment's work back */
    @Test
    public void undoneSynchronizePutsTheProjectStartAndTheWorkBack() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                sandbox.addProject(4L, project);
                Task docs = addTask(sandbox, project);
                docs.setDuration(2 * 86400000L);
                // The assignment is created on docs and then attached with initAssignment, so the
                // task schedules its work.
                LaborAssignment reed = new LaborAssignment(sandbox, docs, null, false);
                docs.initAssignment(reed);
                // Rescheduling first settles the project start and the task start before they are
                // recorded.
                project.reschedule();
                long start = project.getStartTimeValue();
                long taskStart = docs.getStart();
                // SynchronizeProjectsDialog's OK: the merge runs inside its action
                sandbox.getActionManager().beginAction("Synch_Projs", 102);
                // Asks to move docs to three days (259,200,000 ms) after its current start. The
                // call must report true.
                assertTrue(com.selsaza.psnext.criticalchain.CritChain.moveTaskTowardDate(project, docs, taskStart, taskStart + 3 * 86400000L));
                sandbox.getActionManager().endAction();
                // on the target day, or the first working day after it
                assertTrue(reed.getRemainingStart() >= taskStart + 3 * 86400000L);
                sandbox.getUndoManager().undo();
                // Undo restores the project start itself. The task and assignment dates are
                // compared only after the following reschedule recomputes them.
                assertEquals(start, project.getStartTimeValue());
                project.reschedule();
                assertEquals(taskStart, docs.getStart());
                // The assignment's remaining work must also return to the task's original start,
                // not stay on the later day.
                assertEquals(taskStart, reed.getRemainingStart());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Fulfil's Propose tries a resource on the assignment inside its sequence and rolls it back (FulfillSoftAssignmentsDialog) */
    @Test
    public void proposedResourceIsRolledBack() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                LaborAssignment soft = new LaborAssignment(sandbox, task, null, false);
                task.initAssignment(soft);
                // A resource built under the sandbox's root organization and root job
                // classification, used only as the proposal tried below.
                com.selsaza.psnext.resourcemgr.LaborResource trial = new com.selsaza.psnext.resourcemgr.LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
                // The dialog's trial sequence is this call, the setResource, then undoUndo and
                // endUndo. The last assertion expects the assignment to be left without a
                // resource, as it was created with null.
                sandbox.getUndoManager().redoAll();
                soft.setResource(trial);
                // The proposal does take effect inside the sequence, before it is rolled back.
                assertSame(trial, soft.getResource());
                sandbox.getUndoManager().undoUndo();
                sandbox.getUndoManager().endUndo();
                assertNull(soft.getResource());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Fulfil's OK gives a delayed assignment its resource and normalizes its work in one step (commitProposals); Undo puts both back */
    @Test
    public void undoneFulfilPutsTheAssignmentsWorkBack() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                LaborAssignment soft = new LaborAssignment(sandbox, task, null, false);
                task.initAssignment(soft);
                // its remaining work put a day after the task's start (a delay)
                long start = task.getStart();
                // Remaining work runs from one to four days after the task start, with 24 hours
                // (86,400,000 ms, as a double) of work. The delayed start is read back below, not
                // assumed.
                soft.resetWorkRange(start + 86400000L, start + 4 * 86400000L, 24 * 3600000.0);
                long delayed = soft.getRemainingStart();
                assertTrue(delayed > start);
                com.selsaza.psnext.resourcemgr.LaborResource anvil = new com.selsaza.psnext.resourcemgr.LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
                // startUndoWithValue and endUndo bracket one step around both the resource change
                // and the normalization, so undo and redo move both at once.
                sandbox.getUndoManager().startUndoWithValue("Fulfill_Assignments", 101);
                soft.setResource(anvil);
                // Per the next assertion, normalizing pulls the remaining start back to the task's
                // start.
                soft.normalizeAssignment();
                sandbox.getUndoManager().endUndo();
                assertEquals(start, soft.getRemainingStart());
                sandbox.getUndoManager().undo();
                assertNull(soft.getResource());
                // Undo must bring back the delayed start as well as the empty resource.
                assertEquals(delayed, soft.getRemainingStart());
                sandbox.getUndoManager().redo();
                assertSame(anvil, soft.getResource());
                assertEquals(start, soft.getRemainingStart());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** A non-labor assignment's cost item changed in its own step (its step goes through addEdit), then Undo once and Redo */
    @Test
    public void nonLaborCostChangeIsItsOwnStep() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                com.selsaza.psnext.costmgr.Cost travel = new com.selsaza.psnext.costmgr.Cost(sandbox.getRootOrganization(), sandbox, 2);
                com.selsaza.psnext.costmgr.Cost hotel = new com.selsaza.psnext.costmgr.Cost(sandbox.getRootOrganization(), sandbox, 2);
                // The assignment is created outside any operation, so the undo below reverts only
                // setCost. The task count check shows that the undo did not reach back into the
                // task's creation step.
                NonLaborAssignment nla = new NonLaborAssignment(sandbox, task, travel);
                sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
                nla.setCost(hotel);
                sandbox.getUndoManager().endOperation();
                sandbox.getUndoManager().undo();
                // After undo the original cost item is back, compared by identity.
                assertSame(travel, nla.getCost());
                assertEquals(1, project.getTaskCount());
                sandbox.getUndoManager().redo();
                assertSame(hotel, nla.getCost());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    @Test
    public void typedRenameIsUndoneAndRedone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task task = addTask(sandbox, project);
                // Set outside any operation, so Design is what the single undo returns to.
                task.setName("Design");
                // the Name cell typed over, as the grid commits it in its own step
                sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
                // Written through the Name field as the grid writes a typed cell, inside its own
                // operation.
                new Task.NameField(sandbox).putData(sandbox, task, new FieldStringData(sandbox, "Build"), null, null);
                sandbox.getUndoManager().endOperation();
                sandbox.getUndoManager().undo();
                assertEquals("Design", task.getName());
                sandbox.getUndoManager().redo();
                assertEquals("Build", task.getName());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** the Work (work package) cell typed on two tasks, each in its own step: Undo takes back the last one, Redo puts it back */
    @Test
    public void typedWorkPackageIdIsUndoneAndRedone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task dig = addTask(sandbox, project);
                Task pour = addTask(sandbox, project);
                // Each cell gets its own operation, so the history ends with pour's edit on top of
                // dig's.
                for (Object[] cell : new Object[][] { { dig, "16" }, { pour, "24" } }) {
                    sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
                    new Task.WorkPackageIdField(sandbox).putData(sandbox, (Task) cell[0], new FieldStringData(sandbox, (String) cell[1]), null, null);
                    sandbox.getUndoManager().endOperation();
                }
                sandbox.getUndoManager().undo();
                // One undo reverts only the last step: pour's id goes back to the unset value the
                // assertion expects, and dig keeps 16.
                assertEquals("", pour.getWorkPackageId());
                assertEquals("16", dig.getWorkPackageId());
                sandbox.getUndoManager().redo();
                // Redo reapplies only pour's edit.
                assertEquals("24", pour.getWorkPackageId());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Show Non-Summarized on a summary task, as TaskGrid's ToggleShowNonSumm brackets it: its project is to be saved; then Undo and Redo */
    @Test
    public void toggledShowNonSummarizedIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task design = addTask(sandbox, project);
                Task build = addTask(sandbox, project);
                // addChild puts build under design, making design the summary the toggle applies
                // to.
                design.addChild(build);
                // Clearing the flag first means the isModified check below can only pass because
                // of the toggle.
                project.setModified(false); // as just saved
                sandbox.getUndoManager().beginOperation("ToggleShowNonSumm", 101);
                // The grid's toggle flips dualParent. The assertion reads the result back through
                // isShowNonSummarized.
                design.setDualParent(!design.isDualParent());
                sandbox.getUndoManager().endOperation();
                assertTrue(design.isShowNonSummarized());
                // the toggle alone makes the project one to save (Save, Exit's question)
                assertTrue(project.isModified());
                sandbox.getUndoManager().undo();
                assertFalse(design.isShowNonSummarized());
                sandbox.getUndoManager().redo();
                assertTrue(design.isShowNonSummarized());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Indent then Undo, as TaskGrid's InOutDentListener brackets it: the task above gets its own dates back */
    @Test
    public void undoneIndentRestoresTheFormerSummarysDates() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                Task design = addTask(sandbox, project);
                Task build = addTask(sandbox, project);
                // One day in milliseconds, used for the offsets from the project start below.
                long day = 86400000L;
                // Design runs from day 1 to day 2 after the project start, and build from day 10
                // to day 12.
                design.setStart(project.getStartTimeValue() + day);
                design.setFinish(project.getStartTimeValue() + 2 * day);
                build.setStart(project.getStartTimeValue() + 10 * day);
                build.setFinish(project.getStartTimeValue() + 12 * day);
                project.reschedule();
                // Recorded after the reschedule, so they are design's own dates before it becomes
                // a summary.
                long start = design.getStart(), finish = design.getFinish();
                sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
                project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(build))));
                sandbox.getUndoManager().endOperation();
                // Once build is under design, design's start follows build's start at day 10 and
                // no longer its own day 1.
                assertEquals(build.getStart(), design.getStart());
                sandbox.getUndoManager().undo();
                assertNull(build.getParentTask());
                assertEquals(start, design.getStart());
                // Undo must restore both of design's own dates, not just remove the parent link.
                assertEquals(finish, design.getFinish());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Add Links' step (the link and the reschedule it causes), then Undo: the successor is back at its own start; Redo moves it again */
    @Test
    public void undoneLinkPutsTheSuccessorBackAtItsOwnStart() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.getAccess().grantFullAccess();
                project.initDefaults();
                sandbox.addProject(4L, project);
                // a gets two days. b is unlinked, so after the reschedule it sits at its own
                // start.
                Task a = addTask(sandbox, project), b = addTask(sandbox, project);
                a.setDuration(2 * 86400000L);
                project.reschedule();
                long start = b.getStart();
                // The edit manager's bracket surrounds both the link and updateTasks, so the
                // reschedule they cause falls into the same undo step as the link.
                sandbox.getEditManager().beginEdit("Add_predecessors", 101);
                TaskLink.create(sandbox, a, b);
                // Recomputes dates inside the edit. The linked start is read only after this call.
                project.updateTasks();
                sandbox.getEditManager().endEdit();
                long linked = b.getStart();
                assertTrue(linked > start);
                sandbox.getUndoManager().undo();
                // Undo removes the link itself as well as the date change it caused.
                assertEquals(0, b.getPredecessorCount());
                assertEquals(start, b.getStart());
                sandbox.getUndoManager().redo();
                assertEquals(linked, b.getStart());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Project Info's name emptied in the dialog's step (ProjectInfoAction), then Undo */
    @Test
    public void undoneProjectInfoRestoresTheName() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project project = new Project(sandbox, true, 1);
                project.initDefaults();
                project.setName("Alpha");
                sandbox.getUndoManager().beginStep("Modify_Project", 102);
                // An empty name written through the project's field inside the dialog's step. Undo
                // must bring back Alpha.
                new Project.NameField(sandbox).putData(sandbox, project, new FieldStringData(sandbox, ""), null, null);
                sandbox.getUndoManager().endStep();
                sandbox.getUndoManager().undo();
                assertEquals("Alpha", project.getName());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** a project opened from the server (its object read back), its last row cut as TaskGanttView.removeCutSelection() removes it: Undo brings it back */
    @Test
    public void cutOfAnOpenedProjectsRowIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project saved = new Project(sandbox, true, 1);
                saved.initDefaults();
                addTask(sandbox, saved);
                addTask(sandbox, saved);
                // Writing the project out and reading it back gives fresh Project and Task
                // objects, as when a project is opened from the server. Undo must then work on
                // these copies.
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
                out.writeObject(saved);
                out.close();
                Project project = (Project) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
                // Index 1 is the last of the two rows.
                Task test = (Task) project.getTaskList().get(1);
                // The cut opens its group on the action manager and closes it on the undo manager
                // with endEdit, the same pairing the Gantt view uses when it removes a cut
                // selection.
                sandbox.getActionManager().startUndoGroup("Cut", 101);
                project.removeTask(test);
                sandbox.getUndoManager().endEdit();
                assertEquals(1, project.getTaskCount());
                sandbox.getUndoManager().undo();
                assertEquals(2, project.getTaskCount());
                // The same Task object returns at the same position, not an equal copy.
                assertSame(test, project.getTaskList().get(1));
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Indent of an opened project's task, then Undo: the task is back at the top level */
    @Test
    public void indentOfAnOpenedProjectsTaskIsUndone() throws Throwable
    {
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try {
                Sandbox sandbox = admin.sandbox;
                Project saved = new Project(sandbox, true, 1);
                saved.getAccess().grantFullAccess();
                saved.initDefaults();
                addTask(sandbox, saved);
                addTask(sandbox, saved);
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
                out.writeObject(saved);
                out.close();
                Project project = (Project) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
                // The rows of the deserialized project, in their saved order.
                Task design = (Task) project.getTaskList().get(0), build = (Task) project.getTaskList().get(1);
                sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
                project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(build))));
                sandbox.getUndoManager().endOperation();
                assertSame(design, build.getParentTask());
                sandbox.getUndoManager().undo();
                assertNull(build.getParentTask());
                // Undo must also clear design's child list, not just build's parent.
                assertFalse(design.hasChildren());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /**
     * Save And Publish commits the pending edits first: an open group is ended, and with none open
     * nothing is ended (no "Too many endUndos" is reported)
     */
    @Test
    public void savePublishEndsOnlyAnOpenGroup() throws Throwable
    {
        // Collects the rendered message of every logging event that reaches the appender while the
        // publish calls run.
        final StringBuilder checks = new StringBuilder();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                checks.append(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        final Throwable[] failure = new Throwable[1];
        // the log ErrorProcessing reports failed internal checks to
        java.lang.reflect.Field field = ErrorProcessing.class.getDeclaredField("log");
        field.setAccessible(true);
        final Log log = (Log) field.get(null);
        // Attached before the publish calls, so any failed internal check reported during them
        // ends up in checks.
        log.addAppender(appender);
        EventQueue.invokeAndWait(() -> {
            try {
                SandboxEditSupport undo = admin.sandbox.getUndoManager();
                // One group is open before the first publish and none before the second. The first
                // call must end the group, and the second must not try to end one.
                undo.beginOperation("Edit_Planner_Field", 101);
                SavePublishAction.publishProject(admin.sandbox, null, 0L, null);
                assertFalse(undo.isSequenceActive());
                SavePublishAction.publishProject(admin.sandbox, null, 0L, null);
                assertFalse(undo.isSequenceActive());
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Detached after invokeAndWait returns and before anything is rethrown, so a failure never
        // leaves the appender attached to the shared log.
        log.removeAppender(appender);
        if (failure[0] != null)
            throw failure[0];
        // The collected messages are passed as the assertion text, so a failure shows what was
        // logged.
        assertFalse(checks.toString(), checks.toString().contains("Too many endUndos"));
    }

    /**
     * Body of the first test, run on the event thread. Anything it throws reaches that test's
     * catch.
     */
    void runGroups() throws Exception
    {
        Sandbox sandbox = admin.sandbox;
        SandboxEditSupport undo = sandbox.getUndoManager();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(4L, project);
        // One task added in its own step leaves something undoable in the history before the
        // groups run.
        addTask(sandbox, project);

        // a clear that cleared nothing, as SchedulerFieldGrid.clearSelectedCells closes its group
        sandbox.getActionManager().startUndoGroup("Clear", 101);
        // Cancelled, then ended. The cancelled group leaves the sequence closed, and canUndo is
        // still true because of the task step before it.
        sandbox.getActionManager().cancelUndoGroup();
        sandbox.getActionManager().endUndoGroup();
        assertFalse(undo.isSequenceActive());
        assertTrue(undo.canUndo());

        // an indent refused half way, as TaskGrid takes it back
        undo.beginOperation("Indent", 101);
        // A task added inside the operation. abortOperation takes it back, so the count stays at
        // 1, and endOperation still has to close the operation.
        project.addTask(new Task(sandbox, project));
        undo.abortOperation();
        undo.endOperation();
        assertEquals(1, project.getTaskCount());
        assertFalse(undo.isSequenceActive());

        // A second recorded step follows the groups. Two undos remove both tasks, which shows that
        // the cancelled and aborted groups left no extra steps in between, and one redo brings the
        // first task back.
        addTask(sandbox, project);
        undo.undo();
        undo.undo();
        assertEquals(0, project.getTaskCount());
        undo.redo();
        assertEquals(1, project.getTaskCount());
    }
}
