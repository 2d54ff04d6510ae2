package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The schedule rules of the planner's task grid and links: a duration is working time on the
 * project's calendar (the standard week: Monday to Friday, 8-12 and 13-17), the chain link's
 * refresh moves a successor to the first working time after its predecessor, a new assignment
 * works over its task and moves with it, and the assign dialog finds a task's performing
 * organizations.
 */
public class PlannerScheduleRulesTest
{
    static final long HOUR = 3600000L;

    Sandbox sandbox;
    Project project;
    long friday;
    long monday;

    @Before
    public void setUp()
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 18, 8, 0);
        friday = c.getTimeInMillis();
        c.set(2026, Calendar.DECEMBER, 21, 8, 0);
        monday = c.getTimeInMillis();
        project.setStartTimeValue(friday);
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    Task addTask(String name, long workHours)
    {
        Task t = new Task(sandbox, project);
        project.addTask(t);
        t.setName(name);
        t.setStart(friday);
        t.setDuration(workHours * HOUR);
        return t;
    }

    @Test
    public void aTaskPinnedToStartNoEarlierThanADateStartsThereWhenRescheduled()
    {
        // InsertRecurringTaskDialog pins each occurrence (setEarlyFinish) and reschedules the project
        Task plan = addTask("Plan", 1);
        Task standup = addTask("Standup", 1);
        long tuesday = monday + 24 * HOUR;
        standup.setEarlyFinish(tuesday + HOUR);
        // a date in the weekend: the first working time after it
        Task review = addTask("Review", 1);
        review.setEarlyFinish(friday + 24 * HOUR);
        project.reschedule();
        assertEquals(tuesday + HOUR, standup.getStart());
        assertEquals(HOUR, standup.getDuration());
        assertEquals(monday, review.getStart());
        // a task not pinned keeps starting with the project
        assertEquals(friday, plan.getStart());
    }

    @Test
    public void recurringOccurrencesComeUnderTheirSummaryInOrderWithTheirDuration()
    {
        // as InsertRecurringTaskDialog adds a summary and its occurrences after the selected task
        Task plan = addTask("Plan", 1);
        Task summary = new Task(sandbox, project);
        project.addTaskAfter(summary, plan);
        summary.setWorkAmount(0L);
        Task[] occurrences = new Task[3];
        for (int i = 0; i < occurrences.length; i++) {
            Task child = new Task(sandbox, project);
            project.addTaskAfter(child, plan);
            child.setWorkAmount(8 * HOUR);
            child.setEarlyFinish(monday + i * 7 * 24 * HOUR);
            child.setOutlineLevel(summary.getOutlineLevel() + 1);
            child.setParentNode(summary);
            project.reschedule();
            occurrences[i] = child;
        }
        assertEquals(Arrays.asList(plan, summary, occurrences[0], occurrences[1], occurrences[2]),
            new ArrayList(project.getTaskList()));
        for (int i = 0; i < occurrences.length; i++) {
            assertSame(summary, occurrences[i].getParentTask());
            assertEquals(monday + i * 7 * 24 * HOUR, occurrences[i].getStart());
            assertEquals(8 * HOUR, occurrences[i].getDuration());
        }
        // each gets its id (the Id column, the links' Predecessor column) as an inserted task does
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), Arrays.asList(plan.getTaskId(), summary.getTaskId(),
            occurrences[0].getTaskId(), occurrences[1].getTaskId(), occurrences[2].getTaskId()));
    }

    @Test
    public void aRecurrenceInsertedAfterALaterOneStartsOnItsOwnDate()
    {
        // Insert Recurring Task "Weekly" from Monday, then "Standup" from the project's start: the
        // project's start (Project Info) stays, and Standup is not held back to Weekly's Monday
        Task weekly = new Task(sandbox, project);
        project.addTask(weekly);
        weekly.setWorkAmount(HOUR);
        weekly.setEarlyFinish(monday);
        project.reschedule();
        Task standup = new Task(sandbox, project);
        project.addTask(standup);
        standup.setWorkAmount(HOUR);
        standup.setEarlyFinish(friday);
        project.reschedule();
        assertEquals(monday, weekly.getStart());
        assertEquals(friday, standup.getStart());
        assertEquals(friday, project.getStartConstraint());
    }

    @Test
    public void durationIsWorkingTimeOnTheProjectCalendar()
    {
        Task a = addTask("A", 16);
        // two working days from Friday morning end on Monday evening
        assertEquals(monday + 9 * HOUR, a.getFinish());
        assertEquals(16 * HOUR, a.getDuration());
    }

    @Test
    public void theScheduleChosenInTheProjectDialogMovesATasksFinishOverItsDayOff() throws Exception
    {
        // System > Calendars: "Four days", Friday non-working; File > New: its Work Schedule combo
        com.selsaza.psnext.framework.WorkSchedule fourDays = new com.selsaza.psnext.framework.WorkSchedule(sandbox.getTimeZone(), "Four days");
        fourDays.setDayHours(sandbox.getTimeZone(), Calendar.FRIDAY - 1, new int[0]);
        sandbox.getWorkScheduleList().add(fourDays);
        Project.WorkScheduleField field = new Project.WorkScheduleField(sandbox);
        assertTrue(field.isWritable(sandbox, project, null, null));
        // the dialog's form (ReportInputField.isEditable2) edits project fields in the planner tab
        sandbox.setActiveTab(4);
        assertTrue(com.selsaza.psnext.reports.SimpleFieldInputGrid.isAcceptedType(Project.FDP_ID, sandbox.accessRights));
        com.selsaza.psnext.fieldengine.FieldWorkScheduleData chosen = new com.selsaza.psnext.fieldengine.FieldWorkScheduleData(sandbox);
        assertTrue(chosen.parsesFully("Four days", null));
        field.storeData(sandbox, project, chosen, null, null);
        assertEquals("Four days", field.fetchData(sandbox, project, null).toString());
        Task a = addTask("A", 16);
        project.reschedule();
        // not Friday and Monday (durationIsWorkingTimeOnTheProjectCalendar): Monday and Tuesday
        assertEquals(monday, a.getStart());
        assertEquals(monday + 33 * HOUR, a.getFinish());
    }

    /** A calendar without any working day (a new, empty one) has no end for working time. */
    @Test
    public void workOnACalendarWithoutWorkingDaysHasNoEnd()
    {
        com.selsaza.psnext.framework.WorkSchedule none = new com.selsaza.psnext.framework.WorkSchedule("");
        assertEquals(4102488000001L, none.findWorkEndDefault(monday, 8 * HOUR));
    }

    @Test
    public void chainLinkRefreshMovesTheSuccessorAndItsAssignment() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        // a new assignment works over its task
        assertEquals(friday, la.getStart());
        assertEquals(b.getFinish(), la.getFinish());
        // the chain link's refresh (TaskGrid.ChainLinkListener) of a project just made
        TaskLink.create(sandbox, a, b);
        sandbox.getProjectManager().refreshAll();
        assertEquals(monday, b.getStart());
        assertEquals(8 * HOUR, b.getDuration());
        assertEquals(monday, la.getStart());
        assertEquals(b.getFinish(), la.getFinish());
    }

    /** Lead Lag typed in the Links tab (TaskLink.LeadLagField): the successor moves by that much working time */
    @Test
    public void aLagTypedInTheLinksTabMovesTheSuccessorByWorkingTime() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        TaskLink link = TaskLink.create(sandbox, a, b);
        sandbox.getProjectManager().refreshAll();
        assertEquals(monday, b.getStart());
        sandbox.getSampleTaskLink().leadLagField.storeData(sandbox, link,
            new com.selsaza.psnext.fieldengine.FieldDurationData(sandbox, 8 * HOUR, com.selsaza.psnext.framework.TimeScale.day), null, null);
        assertEquals(monday + 24 * HOUR, b.getStart());
    }

    /** A task number typed in a blank row of the Links tab's predecessors (successors) links it to the current task and moves the successor after it (the grids need a display) */
    @Test
    public void aTaskTypedInTheLinksTabsBlankRowLinksItAndMovesTheSuccessor() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        sandbox.setCurrent(2, b);
        PredecessorLinkView view = new PredecessorLinkView(sandbox, null, 0L);
        view.viewPreference = new PredecessorLinkView.ViewPreference(sandbox);
        assertTrue(view.new FieldDataModel(sandbox).setCellValue(String.valueOf(a.getNumber()), 0, 0));
        assertSame(a, ((TaskLink) b.getPredecessorLinks().next()).getPredecessor());
        assertEquals(monday, b.getStart());
        Task c = addTask("C", 8);
        sandbox.setCurrent(2, a);
        SuccessorLinkView successors = new SuccessorLinkView(sandbox, null, 0L);
        successors.viewPreference = new SuccessorLinkView.ViewPreference(sandbox);
        assertTrue(successors.new FieldDataModel(sandbox).setCellValue(String.valueOf(c.getNumber()), 1, 0));
        assertEquals(monday, c.getStart());
    }

    /** A predecessor typed in the Links tab that would close a circle (A before B, then B before A) is refused in words */
    @Test
    public void aPredecessorThatClosesACircleIsRefusedInWords() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        TaskLink.create(sandbox, a, b);
        TaskLink back = TaskLink.create(sandbox, addTask("C", 8), a);
        try {
            sandbox.getSampleTaskLink().predNumField.combineProvider(back, b);
            fail("refused");
        } catch (com.selsaza.psnext.fieldengine.FieldPutDataException e) {
            assertEquals("This link would close a circle: the successor already comes before the predecessor.", e.getMessage());
        }
    }

    /** Chain Link on A and B through the task grid's listener, then Undo: B back at its own start, Redo moves it again (the grid needs a display) */
    @Test
    public void undoneChainLinkPutsTheSuccessorBack() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getSampleTask().nameField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns) {
            @Override
            public ExtIterator getBackingIterator() {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        TaskGrid grid = new TaskGrid(sandbox, null, null, model, null, columns, null, false, true, 0);
        grid.setSelection(0, 0, 1, 0);
        grid.new ChainLinkListener(null).actionPerformed(new ActionEvent(grid, 0, "ChainLink"));
        assertSame(a, ((TaskLink) b.getPredecessorLinks().next()).getPredecessor());
        assertEquals(monday, b.getStart());
        sandbox.getUndoManager().undo();
        assertEquals(0, b.getPredecessorCount());
        assertEquals(friday, b.getStart());
        sandbox.getUndoManager().redo();
        assertEquals(monday, b.getStart());
    }

    /** Edit > Delete on one cell (TaskGrid.DeleteListener) clears that cell as "Clear"; it pastes nothing from the clipboard (the grid needs a display) */
    @Test
    public void deleteOnACellClearsItAndPastesNothing() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Task a = addTask("A", 8);
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        columns.addColumnWithWidth(sandbox.getSampleTask().nameField, 100);
        TaskGridDataModel model = new TaskGridDataModel(sandbox, columns) {
            @Override
            public ExtIterator getBackingIterator() {
                return project.getTaskIterator();
            }
        };
        model.refresh(true);
        // with its row header, as the Gantt's task grid
        TaskGrid grid = new TaskGrid(sandbox, null, null, model, null, columns, null, true, false, 0);
        grid.getToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("Copied"), null);
        grid.selectCell(0, 0);
        grid.new DeleteListener(null).actionPerformed(new ActionEvent(grid, 0, "Delete"));
        assertEquals("", a.getName());
        assertEquals(1, project.getTaskCount());
        sandbox.getUndoManager().undo();
        assertEquals("A", a.getName());
    }

    @Test
    public void assignDialogFindsTheTasksPerformingOrgs()
    {
        Task a = addTask("A", 8);
        Organization org = new Organization.DummyOrganization(7);
        project.setPerformingOrgs(PerformingOrgs.create(org));
        assertTrue(PerformingOrgs.collectTaskOrgs(new OneObjectExtIterator(a)).contains(org));
    }

    /**
     * The dates and costs the task and assignment fields, the export and My Work read: the task's
     * finish and name, the assignment's scheduled dates (its work), the end of its actuals and
     * their cost at its rate (the inverse of entering an actual cost).
     */
    @Test
    public void taskAndAssignmentFieldsAnswerFromTheSchedule() throws Exception
    {
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        assertEquals(b.getFinish(), b.getFinishDate());
        assertEquals(friday, b.getStartTime());
        assertEquals("B", b.getTaskName());
        assertEquals(friday, la.getTaskStart());
        assertEquals(friday, la.getScheduledStart());
        assertEquals(b.getFinish(), la.getScheduledFinish());
        assertEquals(-1L, la.getActualThrough());

        la.setResource(new com.selsaza.psnext.resourcemgr.LaborResource(null, null, null, sandbox));
        la.setRateMode(1);
        la.setRate(50.0);
        la.setActualCostRange(friday, friday + 4 * HOUR, new com.selsaza.psnext.fieldengine.FieldCostData(sandbox, 200.0));
        assertEquals(friday + 4 * HOUR, la.getActualThrough());
        assertEquals(200.0, la.getActualCost(), 1e-6);
    }

    /**
     * The critical path the Gantt, the filters and My Work show: the backward pass leaves no float
     * on the chain that ends the project, and a side task's float in working time; the schedule
     * direction the critical chain reads follows the project's ScheduleDirection field.
     */
    @Test
    public void criticalPathHasNoFloatAndSideTasksKeepTheirs() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        Task side = addTask("Side", 4);
        TaskLink.create(sandbox, a, b);
        project.reschedule();
        assertTrue(a.isCritical());
        assertTrue(b.isCritical());
        assertFalse(side.isCritical());
        // Side ends Friday at 13:00; the project ends Monday at 17:00
        assertEquals(12 * HOUR, side.getTotalFloat());

        assertFalse(project.isScheduledBackward());
        project.setForwardScheduled(false);
        assertTrue(project.isScheduledBackward());
        assertTrue(project.isScheduledFromFinish());
    }

    /**
     * The values the critical chain's buffers, My Work's work columns and the cost status read:
     * the first baseline keeps the task's duration, the task's labor and remaining work sum its
     * assignments'.
     */
    @Test
    public void baselineDurationLaborWorkAndAssignmentCost() throws Exception
    {
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        b.saveBaseline(0, 0);
        assertEquals(8 * HOUR, b.getBaselineDuration(), 0);
        assertTrue(b.getLaborWork() > 0);
        assertEquals((long) la.getTotalEffort(), b.getLaborWork());
        assertEquals((long) la.getRemainingWork(), b.getLaborEffort());
        assertEquals((long) la.getRemainingWork(), b.getRemainingEffort());
        assertEquals(friday, b.getRollupStart());
        // the timesheet's variance: the work planned in all and the work left
        assertEquals(8.0 * HOUR, la.getTotalPlannedEffort(), 1e-6);
        assertEquals(la.getRemainingWork(), la.getTotalRemainingEffort(), 1e-6);
    }

    /**
     * The select-resource dialog's availability range ends at the task's working end (its
     * finish); an assignment's available effort follows the calendar it works on (its task's),
     * and the non-labor total's remaining units subtract its actual units (its actual work).
     */
    @Test
    public void workingEndEffectiveScheduleAndActualUnits() throws Exception
    {
        Task b = addTask("B", 8);
        assertEquals(b.getFinish(), b.getWorkingEnd());
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        assertSame(b.getCalendar(), la.getEffectiveSchedule());
        assertNotNull(la.getEffectiveSchedule());
        la.setActualWorkRange(friday, friday + 4 * HOUR, 4 * HOUR, null, false);
        assertEquals(4 * HOUR, la.getActualUnits());
    }

    /**
     * The soft-assignment fulfilment matches an assignment's own job classification; the field
     * iterator and an assignment's identity go by its task's key.
     */
    @Test
    public void assignmentJobClassificationAndTaskKey() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        a.setInternalId(11);
        b.setInternalId(12);
        LaborAssignment la = new LaborAssignment(sandbox, a, null, false);
        LaborAssignment lb = new LaborAssignment(sandbox, b, null, false);
        com.selsaza.psnext.resourcemgr.JobClassification jc = new com.selsaza.psnext.resourcemgr.JobClassification(sandbox, 5);
        la.setJobClassification(jc);
        assertSame(jc, la.getJobClassification2());
        assertEquals(11L, la.getTaskID());
        assertFalse(la.equals(lb));
    }

    /** A link written in filter mode 1 carries external copies that TaskLink resolves by their parent's code. */
    @Test
    public void anExternalCopyFindsItsParentByCode()
    {
        Task parent = addTask("P", 8);
        Task child = new Task(sandbox, project);
        project.addTaskAfter(child, parent);
        child.setOutlineLevel(parent.getOutlineLevel() + 1);
        child.setParentNode(parent);
        assertSame(parent, project.findTaskByCode(child.createExternalTask().getParentCode()));
        assertEquals("", parent.createExternalTask().getParentCode());
    }

    /**
     * A new domain's tables (SetUpTableDef.populateRecords) gather the field definitions before the
     * calendars are read: the project and task fields ask for no default calendar.
     */
    @Test
    public void newDomainFieldDefinitionsNeedNoCalendarYet()
    {
        Sandbox fresh = new Sandbox();
        fresh.getTagSetup().initialize(fresh);
        assertTrue(fresh.getWorkScheduleList().isEmpty());
    }

    /**
     * The Completed Duration column is the part of the duration done by the percent done; the
     * baseline dialog's buffers start from the task's remaining work (its assignments').
     */
    @Test
    public void completedDurationAndRemainingWork() throws Exception
    {
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        b.setPercentDone(25);
        com.selsaza.psnext.fieldengine.FieldDurationData done = (com.selsaza.psnext.fieldengine.FieldDurationData)
            new Task.CompletedDurationField(sandbox).getFieldData(sandbox, b, null);
        assertEquals(2 * HOUR, done.getDuration());
        assertTrue(la.getRemainingWork() > 0);
        assertEquals((long) la.getRemainingWork(), b.getRemainingWork());
    }

    /**
     * The menus of a work package (Permissions, Close, Network merge) find it, its name, access
     * and rows from any task below it; a task's BasicTask copy carries its parent, and the task
     * is of its project's version.
     */
    @Test
    public void workPackageParentAndVersionOfATask() throws Exception
    {
        Task wp = addTask("Package", 8);
        Task child = new Task(sandbox, project);
        project.addTaskAfter(child, wp);
        child.setOutlineLevel(wp.getOutlineLevel() + 1);
        child.setParentNode(wp);
        wp.setWorkPackageId("WP1");
        wp.setInternalId(21);
        assertSame(wp, child.getWorkPackage());
        assertSame(wp, child.getWorkPackageParent());
        assertEquals("Package", wp.getWorkPackageName());
        assertSame(wp.getAccess(), wp.getWorkPackageAccess());
        ArrayList rows = new ArrayList();
        for (com.selsaza.psnext.util.ExtIterator it = wp.getWorkPackageTasks(); it.hasNext();)
            rows.add(it.next());
        assertEquals(Arrays.asList(wp, child), rows);
        assertEquals(21L, new com.selsaza.psnext.framework.BasicTask(child).parentId);

        // an inter-project link to a task of version 1 of its project finds the task there
        project.setVersion(1);
        child.setInternalId(22);
        com.selsaza.psnext.framework.InterLink link = new com.selsaza.psnext.framework.InterLink();
        link.setTaskLink(true);
        link.setVersion(1);
        link.setInternalId(22);
        assertTrue(link.matches(child));
    }

    /**
     * Assignments of one project are told apart by their task and resource (ProjectHash keeps them
     * in a sorted set); a resource-less one keeps the organization the assign dialog made it for,
     * has no commitment, and the export's baseline gaps start at its own start.
     */
    @Test
    public void assignmentKeysOrganizationCommitmentAndStart() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 8);
        a.setInternalId(11);
        b.setInternalId(12);
        LaborAssignment la = new LaborAssignment(sandbox, a, null, false);
        LaborAssignment lb = new LaborAssignment(sandbox, b, null, false);
        a.initAssignment(la);
        assertTrue(com.selsaza.psnext.framework.ProjectHash.getAssignmentComparator().compare(la, lb) != 0);
        Organization org = new Organization.DummyOrganization(7);
        la.setOrganization(org);
        assertSame(org, la.getAssignedOrganization());
        assertEquals(-1L, la.getCommitmentId());
        assertEquals(friday, la.getStartDate());
    }

    /**
     * The project's baseline span (Gantt, graph), its progress entry mode (the tracking options'),
     * its request mode (assign and fulfil dialogs, API), unsaved changes and task filter.
     */
    @Test
    public void projectBaselineSpanTrackingAndRequestModes() throws Exception
    {
        Task a = addTask("A", 8);
        Task b = addTask("B", 16);
        assertEquals(-1L, project.getBaselineStart());
        a.saveBaseline(0, 0);
        b.saveBaseline(0, 0);
        assertEquals(friday, project.getBaselineStart());
        assertEquals(b.getFinish(), project.getBaselineFinish());
        project.getTrackingOptions().setTrackingMode(3);
        assertEquals(3, project.getAssignmentMode());
        // the project form's Tracking Source and the Tracking Options dialog set the same mode
        project.setTrackingMode(1);
        assertEquals(1, project.getTrackingOptions().getTrackingMode());
        project.setResourceRequestMode(1);
        assertEquals(1L, project.getProjectType());
        assertEquals(1L, project.getKind());
        project.setModified(true);
        assertTrue(project.getDirtyFlag());
        project.setFilter(3, null);
        assertEquals(3, project.getFilter());
    }

    /** a project typed in the Projects view's blank row (ProjectGridFieldModel.getProvider makes it so) starts now on the default schedule, as File > New's */
    @Test
    public void aProjectMadeInTheProjectsViewRowStartsToday()
    {
        Project row = new Project(sandbox, true, 1);
        assertEquals(Util.getToday(), row.getStartTimeValue());
        assertSame(sandbox.getWorkSchedules().getDefaultSchedule(), row.getCalendar());
    }

    /** File > Export XML: an assignment's timephased work is measured from its task's start (no zero-work item from 1970) */
    @Test
    public void exportedTimephasedWorkStartsAtTheTask() throws Exception
    {
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        assertEquals(friday, b.getStartDate());
        Util.setCurrentSandbox(sandbox);
        java.io.StringWriter out = new java.io.StringWriter();
        java.io.BufferedWriter writer = new java.io.BufferedWriter(out);
        com.selsaza.psnext.importexport.ExportXML.exportTimephasedData(sandbox, writer, la, 1);
        writer.flush();
        String start = com.selsaza.psnext.importexport.ExportXML.formatDate(friday, 2);
        assertTrue(out.toString(), out.toString().contains("<Start>" + start + "</Start>"));
        assertFalse(out.toString(), out.toString().contains("1970"));
    }

    /** the time axis's "As Of date of current project" line stands on the project's As Of Date */
    @Test
    public void theTimeAxisMarksTheProjectsAsOfDate() throws Exception
    {
        new Project.AsOfDateField(sandbox).putData(sandbox, project, new com.selsaza.psnext.fieldengine.FieldDateData(sandbox, monday), (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldContext) null);
        TimeAxis.Preference preference = new TimeAxis.Preference(sandbox, com.selsaza.psnext.framework.TimeScale.day);
        preference.setDateMode(2);
        preference.applyProject(sandbox, project);
        assertEquals(monday, preference.getReferenceDate());
    }

    /** a saved project closed in the planner is no longer the tab's current project */
    @Test
    public void aSavedProjectClosedLeavesTheTabsCurrentProject() throws Exception
    {
        // the stored id a save gives the project
        project.setInternalId(41L);
        sandbox.addProject(0, project);
        com.selsaza.psnext.framework.InstanceState state = new com.selsaza.psnext.framework.InstanceState(sandbox, 4L);
        state.setObject(1, project);
        sandbox.getProjectManager().closeProject(project);
        state.attachSandbox(sandbox);
        assertNotSame(project, state.getObject(1));
    }

    /** the Cost the export and the cost columns read: work at the assignment's rate, nothing without a rate */
    @Test
    public void anAssignmentWithoutARateCostsNothing() throws Exception
    {
        Task b = addTask("B", 8);
        LaborAssignment la = new LaborAssignment(sandbox, b, null, false);
        b.initAssignment(la);
        assertTrue(la.getTotalEffort() > 0);
        assertEquals(0.0, la.getCostData().getValue(), 0.0);
    }

    /**
     * Cost of an assignment in rate mode 0 (the resource's rates): its work at the Cost Rate typed
     * in the Resources tab ("50" is 50 an hour); mode 1 at its own rate
     */
    @Test
    public void anAssignmentInRateModeZeroCostsItsResourcesRate() throws Exception
    {
        Task b = addTask("B", 8);
        com.selsaza.psnext.resourcemgr.LaborResource bob = new com.selsaza.psnext.resourcemgr.LaborResource(null, null, null, sandbox);
        sandbox.getLaborResourceFields().costRateField.putData(sandbox, bob, "50", (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldFormat) null);
        LaborAssignment la = new LaborAssignment(sandbox, b, bob, false);
        b.initAssignment(la);
        la.setRate(20.0);
        la.setRateMode(0);
        assertEquals(8 * 50.0, la.getCostData().getValue(), 1e-6);
        la.setRateMode(1);
        assertEquals(la.getTotalEffort() * 20.0, la.getCostData().getValue(), 1e-6);
    }
}
