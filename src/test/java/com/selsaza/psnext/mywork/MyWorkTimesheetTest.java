package com.selsaza.psnext.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.approval.ApprovalComponent;
import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalPersonList;
import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.approval.ApprovalSummaryPrefItem;
import com.selsaza.psnext.approval.ApprovalSummaryProcessor;
import com.selsaza.psnext.approval.ApprovalTimesheetPlugin;
import com.selsaza.psnext.approval.SummaryTimesheetFLP;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.MultiDayTrackingDate;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.projectplanner.ApprovalToolBar;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TimesheetTools;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The administrator's own timesheet in My Work: made a resource and assigned to two tasks of a
 * published project, his timesheet gives a row to each assignment under the project (its rows are
 * what Save collects), the hours entered on them are saved to the server and read back after a new
 * log-in; submitted, the timesheet is listed in Approval for the manager of the user's organization,
 * who sends it back for rework; the assignment rows are named by their tasks; submitted again,
 * the Summary grid shows the timesheet in its default columns and it is approved; the Tasks
 * view lists the assigned tasks, and its date range begins on the day it shows; from the planner's
 * Timesheet mode the timesheets are sent back and approved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyWorkTimesheetTest {

    static final long DAY = 86400000L;

    /** the start of the first task, in the week the timesheet tests enter hours for */
    static long start;

    /** the project Bridge, whose two tasks the user is assigned to */
    static long bridge;

    @BeforeClass
    public static void logIn() throws Exception {
        MyWorkJobsTest.admin = LoggedInClient.start("myworktimesheet");
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void hoursOnTwoAssignmentsAreSavedAndReadBack() throws Exception {
        Sandbox sb = MyWorkJobsTest.logIn();
        User user = Client.getUser();
        // Resources > File > Create Resources From (the user), saved and published
        LaborResource res = new LaborResource(user.getPerson(), null, sb, (JobClassification) sb.getCurrent(8));
        res.setLoadState(1);
        res.setRights(user.getRights());
        res.setDBstate(2);
        res.getPersonRecord().setDBstate(3);
        res.getPersonalData().setDBstate(2);
        sb.addResource(res);
        sb.getImportedResources().add(res);
        sb.saveResources(false, true);
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(res.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, res)).intValue());

        sb = MyWorkJobsTest.logIn();
        LaborResource me = sb.getPublishedResources().findByPersonId(user.getPersonID());
        Project project = MyWorkJobsTest.newProject("Bridge");
        // tracked by timesheet (the New Project dialog's Tracking Source 1)
        project.setTrackingMode(1);
        Task design = MyWorkJobsTest.insert(project, null, "Design", 3 * DAY);
        Task build = MyWorkJobsTest.insert(project, design, "Build", 2 * DAY);
        project.updateSchedule();
        MyWorkJobsTest.assign(design, me);
        MyWorkJobsTest.assign(build, me);
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, MyWorkJobsTest.PLANNER));
        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));
        bridge = project.getInternalId();

        start = design.getStart();
        sb = MyWorkJobsTest.logIn();
        // the week of the first task, typed into the timesheet's Start field
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(user.getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        // the project, and an assignment row and its actual row for each task
        assertEquals(5, timesheet.getVisibleRowCount());

        // 4 hours on the first day of one assignment, 6 on the second day of the other, typed
        // into their actual rows, then the toolbar's Save
        int day = timesheet.getGridPreferences().getActualsColumnIndex() + 1;
        String hours = "4";
        for (int row = 0; row < timesheet.getVisibleRowCount(); row++) {
            if (timesheet.tree.getNodeAtRow(row).isActual) {
                timesheet.dataModel.setCellValue(hours, row, day++);
                hours = "6";
            }
        }
        assertEquals(0, timesheet.saveTimesheet(1, 1) & 1);

        sb = MyWorkJobsTest.logIn();
        ProjectHierarchyManager.AssignmentHierarchy h = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                user.getPersonID(), new PlainDate(start), new PlainDate(start + DAY), false, true, false, false, null, null);
        assertEquals(2, h.assignmentsById.size());
        for (Iterator it = h.assignmentsById.values().iterator(); it.hasNext();) {
            BasicAssignment a = (BasicAssignment) it.next();
            assertTrue(a.ensureTimesheetAssignment(false) != null);
            // the row's cache entry is the assignment its project was loaded with
            assertTrue(a.ensureTimesheetAssignment(false).getCacheBlock().getOwner() == a);
        }
    }

    @Test
    public void submittedTimesheetIsListedForItsManagerAndReworked() throws Exception {
        // the timesheet of the first test, submitted (Submit, for the whole week)
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox(), new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        assertEquals(0, timesheet.saveTimesheet(3, 0) & 1);
        PlainDate from = timesheet.startDate;
        PlainDate until = timesheet.endDate;

        // System > Organizations: the administrator manages the Entire Organization
        long admin = Client.getUser().getPersonID();
        Organization entire = sandbox().findOrganization(1L);
        entire.setManager1Id(admin);
        entire.setDBstate(3);
        LinkedNodeList orgs = new LinkedNodeList();
        orgs.add(entire);
        sandbox().saveOrganizations(orgs, null);

        // Approval > Summary, managed by the administrator
        List people = ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true);
        assertEquals(1, people.size());
        ApprovalPerson me = (ApprovalPerson) people.get(0);
        assertEquals(admin, me.getPersonId());
        assertEquals(2, me.getTimesheetObjects().size());
        assertEquals(3, me.getMaxSlotValue(from.getMillis(), until.getMillis()));

        // Rework, as the Approval timesheet's Rework button saves it
        ApprovalPersonList selected = new ApprovalPersonList();
        selected.add(me);
        me.setStartDate2(from);
        me.setEndDate2(until);
        assertEquals(null, ApprovalSaveProcessor.saveTimesheetData(selected, from, until, 2));
        me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
        assertEquals(2, me.getMaxSlotValue(from.getMillis(), until.getMillis()));
    }

    @Test
    public void aTimeRuleViolationReportReadsAsWords() throws Exception {
        // the report of a week with an enforced rule broken, put together from the dialog's texts
        // as TimeRuleDisplayDialog.evaluateRules does, shown in its HTML pane: no tag is read as words
        ResourceBundle texts = TimeRuleDisplayDialog.resourceBundle;
        String report = "<HTML>" + texts.getString("_B_font_color_FF0000") + texts.getString("_BR_B_Rule_Violations")
                + "Dec 14, 2026" + texts.getString("_B_BR_") + "</HTML>";
        JEditorPane pane = new JEditorPane("text/html", report);
        String shown = pane.getDocument().getText(0, pane.getDocument().getLength());
        assertFalse(shown, shown.contains("font") || shown.contains("BR") || shown.contains(" B "));
        assertTrue(shown, shown.contains("Dec 14, 2026"));
    }

    @Test
    public void rowsOfTheTimesheetNameTheirTasks() {
        // a My Work assignment has no resource behind the labor assignment Name field: its row
        // shows the name of the task it was read with
        ProjectHierarchyManager.AssignmentHierarchy h = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                Client.getUser().getPersonID(), new PlainDate(start), new PlainDate(start + 7 * DAY), false, true, false, false, null, null);
        Set names = new TreeSet();
        for (Iterator it = h.assignmentsById.values().iterator(); it.hasNext();)
            names.add(((BasicAssignment) it.next()).getDisplayName());
        assertEquals("[Build, Design]", names.toString());

        // the timesheet's rows: each assignment row shows its task's name and ID
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox(), new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        Set rows = new TreeSet();
        for (Enumeration e = ((TimesheetTreeNode) timesheet.tree.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            TimesheetTreeNode node = (TimesheetTreeNode) e.nextElement();
            if (node.isAssignment) {
                rows.add(node + " " + sandbox().getTimesheetAssignmentFieldListProvider().taskIdField.getDataSafe(sandbox(), node, null, null, null));
                // the published assignment's remaining work
                assertTrue(node.assignment.getUserDataBlock().getFieldData(sandbox(), sandbox().getAssignmentFields().remainingEffortField, null).getDoubleValue() > 0);
            }
        }
        assertEquals("[Build 2, Design 1]", rows.toString());
    }

    @Test
    public void nonProjectChargesOfTheWorkScheduleAreLoadedAsAssignments() {
        // the timesheet passes the charge ids found in the resource's work schedule; each is loaded
        // as an assignment of its project, keyed by its task, for a resource with no assignment rows
        long charge = ((BasicAssignment) Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                Client.getUser().getPersonID(), new PlainDate(start), new PlainDate(start + DAY), false, true, false, false,
                null, null).assignmentsById.values().iterator().next()).getProjectUid();
        ProjectHierarchyManager.AssignmentHierarchy h = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                -1L, new PlainDate(start), new PlainDate(start + DAY), false, true, false, false, null,
                new TreeSet(java.util.Collections.singleton(new Long(charge))));
        BasicAssignment a = (BasicAssignment) h.assignmentsById.get(Long.toString(charge));
        assertTrue(((MyWorkProject) h.projectsById.get(Long.toString(bridge))).getAssignments().contains(a));
        assertEquals(charge, a.getProjectUid());
    }

    @Test
    public void aNonProjectChargeRowIsNamedAndBelongsToItsGroup() {
        // the rows the timesheet makes for a non-project charge (TimesheetTree): a group node
        // holding the charge's one row, which takes its hours
        MyWorkProject nonProject = new MyWorkProject();
        nonProject.setName("Non Project");
        TimesheetTreeNode group = new TimesheetTreeNode(0);
        group.isNonProjectGroup = true;
        group.project = nonProject;
        BasicAssignment vacation = new BasicAssignment();
        vacation.setTaskName("Vacation");
        TimesheetTreeNode row = new TimesheetTreeNode(0);
        row.isNonProjectNode = true;
        row.isActual = true;
        row.assignment = vacation;
        group.add(row);
        assertEquals("Non Project", group.getDisplayText());
        assertEquals("Vacation", row.getDisplayText());
        // the checks of an hours cell read the tracking options of the row's project node
        assertEquals(group, row.findProjectNode());
    }

    @Test
    public void tasksViewListsTheAssignedTasks() throws Exception {
        // My Work > Tasks for the week of the assignments: the Assignments group opens on its rows,
        // which show their start, finish and duration
        TasksPlugin tasks = new TasksPlugin(sandbox(), new MyWorkComponent());
        tasks.reloadTasks(new PlainDate(start), new PlainDate(start + 7 * DAY));
        int assignments = 0;
        for (int row = 0; row < tasks.taskTree.rowCount; row++) {
            if (tasks.taskTree.getNodeAt(row).isAssignment) {
                assignments++;
                // a published, unlocked assignment: its row's Notes cell is writable
                assertFalse(tasks.taskTree.getNodeAt(row).isReadOnly());
                // the assignment row's task ID, scheduled dates and duration, from the assignment's row
                for (int c = 0; c < tasks.getDataModel().getNumColumns(); c++) {
                    Object header = tasks.getDataModel().getColumnHeaderValue(c);
                    if ("ID".equals(header) || "Start".equals(header) || "Finish".equals(header) || "Duration".equals(header))
                        assertTrue(header + " of row " + row, tasks.getDataModel().getCellValue(row, c).toString().length() > 0);
                }
            }
        }
        assertEquals(2, assignments);
    }

    @Test
    public void theSummaryShowsTheTimesheetAndApproveKeepsIt() throws Exception {
        // submitted again after the rework of the test before
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox(), new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        assertEquals(0, timesheet.saveTimesheet(3, 0) & 1);
        PlainDate from = timesheet.startDate;
        PlainDate until = timesheet.endDate;
        long admin = Client.getUser().getPersonID();

        // Approval > Summary: the grid's default columns come from the summary's own field list
        SummaryTimesheetFLP fields = (SummaryTimesheetFLP) sandbox().getProviderFieldList(23);
        ApprovalSummaryPrefItem summary = new ApprovalSummaryPrefItem(sandbox(), "Summary");
        Field review = fields.getReviewField(sandbox());
        assertEquals(9, summary.getColumnModel().getColumnCount());
        assertTrue(summary.getColumnModel().containsField(review));

        // the submitted timesheet's row, loaded as buildFilteredList loads it: its Review button is live
        ApprovalPerson me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
        me.setStartDate2(from);
        me.setEndDate2(until);
        me.loadTimesheet(sandbox(), Util.currentTimeStamp());
        assertTrue(review.isWritable(sandbox(), me, null, null));

        // approved through the approval processor (status 5), and still approved after a new log-in
        ApprovalPersonList selected = new ApprovalPersonList();
        selected.add(me);
        long approved = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(null, ApprovalSaveProcessor.saveTimesheetData(selected, from, until, 5));
        MyWorkJobsTest.logIn();
        me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
        assertEquals(5, me.getMaxSlotValue(from.getMillis(), until.getMillis()));
        // the approved rows' Last Update is the approval's time (Sandbox.getDefaultTimeId)
        for (Iterator it = me.getTimesheetObjects().iterator(); it.hasNext();)
            assertTrue(((TimesheetObject) it.next()).periodStart.getTime() >= approved);
    }

    @Test
    public void theOverviewListsTheTimesheetProject() throws Exception {
        // My Work > Overview, loaded on the server: the project the user tracks by timesheet
        OverviewContents contents = OverviewRequestProcessor.getOverviewData(Client.getUser().getPerson());
        assertEquals(1, contents.mTimesheetProjects.size());
        assertEquals("Bridge", ((MyWorkProject) contents.mTimesheetProjects.get(0)).getName());
    }

    @Test
    public void theSummaryRowOpensItsTimesheetWithItsRows() throws Exception {
        // Approval > Summary, a double click on the timesheet's row: the Timesheet view opens on
        // that person and range (init, as the component starts its plugins) with the rows loaded
        PlainDate from = new PlainDate(start);
        TimeScale.day.floor(from);
        PlainDate until = new PlainDate(from.getMillis() + 7 * DAY);
        ApprovalPerson me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(
                Client.getUser().getPersonID(), from, until, true).get(0);
        me.setStartDate2(from);
        me.setEndDate2(until);
        ApprovalComponent approval = new ApprovalComponent();
        approval.getSharedData().setFromDate(from);
        approval.getSharedData().setToDate(until);
        approval.getSharedData().getFilteredPersons().add(me);
        approval.getSharedData().setCurrentPerson(me);
        ApprovalTimesheetPlugin timesheet = new ApprovalTimesheetPlugin(sandbox(), approval);
        timesheet.init();
        assertEquals(5, timesheet.getVisibleRowCount());
    }

    @Test
    public void timesheetDaysLockedByTheOrganizationKeepTheirStatus() throws Exception {
        // the approved week, the Entire Organization's timesheets locked through its first day:
        // Rework (saved on the server) leaves the locked day approved and sends back the rest
        PlainDate from = new PlainDate(start);
        TimeScale.day.floor(from);
        PlainDate until = new PlainDate(from.getMillis() + 7 * DAY);
        long admin = Client.getUser().getPersonID();
        Organization entire = sandbox().findOrganization(1L);
        entire.setTimesheetLockDate(from.getMillis());
        entire.setDBstate(3);
        LinkedNodeList orgs = new LinkedNodeList();
        orgs.add(entire);
        sandbox().saveOrganizations(orgs, null);
        try {
            ApprovalPerson me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
            me.setStartDate2(from);
            me.setEndDate2(until);
            ApprovalPersonList selected = new ApprovalPersonList();
            selected.add(me);
            assertEquals(null, ApprovalSaveProcessor.saveTimesheetData(selected, from, until, 2));
            me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
            assertEquals(5, me.getMaxSlotValue(from.getMillis(), from.getMillis() + DAY));
            assertEquals(2, me.getMaxSlotValue(from.getMillis() + DAY, until.getMillis()));
        } finally {
            entire.setTimesheetLockDate(-1);
            entire.setDBstate(3);
            sandbox().saveOrganizations(orgs, null);
            ApprovalPerson me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
            me.setStartDate2(from);
            me.setEndDate2(until);
            ApprovalPersonList selected = new ApprovalPersonList();
            selected.add(me);
            ApprovalSaveProcessor.saveTimesheetData(selected, from, until, 5);
        }
    }

    @Test
    public void timesheetLockedThroughItsFirstDayKeepsItsShownWeekOnSave() throws Exception {
        // My Work > Timesheet six weeks on, the Entire Organization's timesheets locked through
        // the week's first day: Save leaves the week shown where it was
        Sandbox sb = MyWorkJobsTest.logIn();
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start + 42 * DAY));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        long shown = timesheet.startDate.getMillis();
        Organization entire = sb.findOrganization(1L);
        entire.setTimesheetLockDate(shown);
        entire.setDBstate(3);
        LinkedNodeList orgs = new LinkedNodeList();
        orgs.add(entire);
        sb.saveOrganizations(orgs, null);
        try {
            timesheet.saveTimesheet(1, 0);
            assertEquals(shown, timesheet.startDate.getMillis());
        } finally {
            entire.setTimesheetLockDate(-1);
            entire.setDBstate(3);
            sb.saveOrganizations(orgs, null);
        }
    }

    @Test
    public void workSentBackAndApprovedFromThePlannersTimesheetMode() throws Exception {
        // Planner > open Bridge > Task Utilization in Timesheet mode over the timesheet's week,
        // both assignment rows selected
        Sandbox sb = MyWorkJobsTest.logIn();
        OpenAction open = new OpenAction(sb, false, MyWorkJobsTest.PLANNER);
        OpenAction.launch(sb, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, bridge, 1)));
        Project project = sb.getProjectManager().getOpenProject(bridge, 1);
        final LinkedNodeList selected = new LinkedNodeList();
        for (ExtIterator tasks = project.taskIterator(); tasks.hasNext();)
            for (ExtIterator it = ((Task) tasks.next()).assignmentIterator(); it.hasNext();)
                selected.add(it.next());
        assertEquals(2, selected.size());
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        PlainDate from = timesheet.startDate;
        PlainDate until = timesheet.endDate;
        ApprovalToolBar.rangeStart = from.getMillis();
        ApprovalToolBar.rangeEnd = until.getMillis();
        ApprovalToolBar toolBar = new ApprovalToolBar(sb, new ToolBarPreference(ApprovalToolBar.getToolBarIds(true)), true);
        TimesheetTools tools = new TimesheetTools(sb, new JPanel(), () -> new CollectionExtIterator(selected), bridge);
        tools.attach(toolBar);

        // Rework, then Approve: each sets the status of both timesheets on the server
        long admin = Client.getUser().getPersonID();
        click(toolBar, "Rework");
        ApprovalPerson me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
        assertEquals(2, me.getMaxSlotValue(from.getMillis(), until.getMillis()));
        click(toolBar, "Approve");
        me = (ApprovalPerson) ApprovalSummaryProcessor.requestApprovalSummaryData(admin, from, until, true).get(0);
        assertEquals(5, me.getMaxSlotValue(from.getMillis(), until.getMillis()));
    }

    @Test
    public void workAddedThroughAddAssignmentIsSavedAndReadBack() throws Exception {
        // Planner: Kiln with its task Fire, saved and published, the user assigned to none of it
        Sandbox sb = MyWorkJobsTest.logIn();
        Project kiln = MyWorkJobsTest.newProject("Kiln");
        Task fire = MyWorkJobsTest.insert(kiln, null, "Fire", DAY);
        kiln.updateSchedule();
        assertTrue(SaveAction.saveProject(kiln, sb.getSession().getProjectMRUList(), false, MyWorkJobsTest.PLANNER));
        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, kiln.getInternalId(), 1));
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));

        // My Work > Timesheet two weeks on: Add Assignment > Kiln > Fire (as the dialog's OK
        // adds it), 3 hours on its actual row's first day, Save
        sb = MyWorkJobsTest.logIn();
        long me = Client.getUser().getPersonID();
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start + 14 * DAY));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        TimesheetTree tree = timesheet.tree;
        AddTaskTree dialog = new AddTaskTree(0, me, tree.assignmentKeys, tree.projectCache, tree.workPackageCache,
                timesheet.startDate, timesheet.endDate, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        tree.addNewTasks(MyWorkJobsTest.firstTaskOf(dialog, "Kiln"), timesheet.startDate, timesheet.endDate);
        tree.rebuildTree(timesheet.startDate, timesheet.endDate, me, false);
        tree.rebuildRowIndex();
        timesheet.dataModel.setTree(tree);
        timesheet.updateData(true);
        for (int row = 0; row < timesheet.getVisibleRowCount(); row++)
            if (tree.getNodeAtRow(row).isActual)
                timesheet.dataModel.setCellValue("3", row, timesheet.getGridPreferences().getActualsColumnIndex() + 1);
        assertEquals(0, timesheet.saveTimesheet(1, 0) & 1);

        // after a new log-in the week holds Fire's row, with the user's stored hours
        MyWorkJobsTest.logIn();
        BasicAssignment row = (BasicAssignment) Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(), me,
                timesheet.startDate, timesheet.endDate, false, true, false, false, null, null).assignmentsById.get(Long.toString(fire.getInternalId()));
        assertEquals(kiln.getInternalId(), row.getTaskUid());
        assertEquals(me, row.ensureTimesheetAssignment(false).resourceId);
    }

    @Test
    public void workOnANonProjectItemAddedThroughAddAssignmentIsSavedAndReadBack() throws Exception {
        // System > Time Tracking: non-project tracking on, with the item Training, saved
        Sandbox sb = MyWorkJobsTest.logIn();
        TimeTrackingObject tracking = sb.getSystemSettings();
        tracking.setUseNonProjectCharges(true);
        Vector items = new Vector();
        NonProjectItem training = new NonProjectItem(TimeTrackingObject.getNextAvailableTaskId(items));
        training.setName("Training");
        items.add(training);
        tracking.setNonProjectCharges(items);
        sb.commitTimeTracking(false, true);

        // My Work > Timesheet three weeks on: Add Assignment > Non Project > Training, 1.5 hours
        // on its row's first day, Save
        sb = MyWorkJobsTest.logIn();
        // the time tracking setup, read as the client reads it at its start
        sb.loadCategories(0x100L, 0L, 0, false);
        long me = Client.getUser().getPersonID();
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start + 21 * DAY));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        TimesheetTree tree = timesheet.tree;
        AddTaskTree dialog = new AddTaskTree(0, me, tree.assignmentKeys, tree.projectCache, tree.workPackageCache,
                timesheet.startDate, timesheet.endDate, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        dialog.loadTree(Client.getUser().getPerson());
        AddTaskTreeNode group = (AddTaskTreeNode) ((AddTaskTreeNode) dialog.getRoot()).getFirstChild();
        assertTrue(group.isNonProject);
        dialog.loadProject(group, true);
        AddTaskTreeNode item = (AddTaskTreeNode) group.getFirstLeaf();
        tree.addNewTasks(new ArrayList(Collections.singleton(item)), timesheet.startDate, timesheet.endDate);
        tree.rebuildTree(timesheet.startDate, timesheet.endDate, me, false);
        tree.rebuildRowIndex();
        timesheet.dataModel.setTree(tree);
        timesheet.updateData(true);
        for (int row = 0; row < timesheet.getVisibleRowCount(); row++)
            if (tree.getNodeAtRow(row).isNonProjectNode)
                timesheet.dataModel.setCellValue("1.5", row, timesheet.getGridPreferences().getActualsColumnIndex() + 1);
        assertEquals(0, timesheet.saveTimesheet(1, 0) & 1);

        // after a new log-in the week holds Training's row, with the user's stored hours
        MyWorkJobsTest.logIn();
        BasicAssignment row = (BasicAssignment) Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(), me,
                timesheet.startDate, timesheet.endDate, false, true, false, false, null, null).assignmentsById.get(Long.toString(item.myWorkTask.getUniqueId()));
        assertEquals(me, row.ensureTimesheetAssignment(false).resourceId);
    }

    @Test
    public void workReAddedAWeekAfterItsHoursTakesNewHours() throws Exception {
        // My Work > Timesheet four weeks on, after the weeks of Fire's and Training's hours (the
        // two tests before), where neither row is shown: Add Assignment > Kiln > Fire and
        // Non Project > Training, 2 hours on each row's first day, Save
        Sandbox sb = MyWorkJobsTest.logIn();
        sb.loadCategories(0x100L, 0L, 0, false);
        long me = Client.getUser().getPersonID();
        TimesheetPlugin timesheet = new TimesheetPlugin(sb, new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start + 28 * DAY));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        TimesheetTree tree = timesheet.tree;
        AddTaskTree dialog = new AddTaskTree(0, me, tree.assignmentKeys, tree.projectCache, tree.workPackageCache,
                timesheet.startDate, timesheet.endDate, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        ArrayList picked = MyWorkJobsTest.firstTaskOf(dialog, "Kiln");
        AddTaskTreeNode group = (AddTaskTreeNode) ((AddTaskTreeNode) dialog.getRoot()).getFirstChild();
        dialog.loadProject(group, true);
        picked.add(group.getFirstLeaf());
        tree.addNewTasks(picked, timesheet.startDate, timesheet.endDate);
        tree.rebuildTree(timesheet.startDate, timesheet.endDate, me, false);
        tree.rebuildRowIndex();
        timesheet.dataModel.setTree(tree);
        timesheet.updateData(true);
        for (int row = 0; row < timesheet.getVisibleRowCount(); row++)
            if (tree.getNodeAtRow(row).isActual)
                timesheet.dataModel.setCellValue("2", row, timesheet.getGridPreferences().getActualsColumnIndex() + 1);
        assertEquals(0, timesheet.saveTimesheet(1, 0) & 1);

        // after a new log-in both rows hold the new hours and those of their earlier weeks
        MyWorkJobsTest.logIn();
        ProjectHierarchyManager.AssignmentHierarchy h = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(), me,
                timesheet.startDate, timesheet.endDate, false, true, false, false, null, null);
        assertEquals(2, h.assignmentsById.size());
        for (Iterator it = h.assignmentsById.values().iterator(); it.hasNext();) {
            TimesheetSlotList hours = ((BasicAssignment) it.next()).ensureTimesheetAssignment(false).getSlotList();
            assertTrue(hours.getWorkBetween(timesheet.startDate.getMillis(), timesheet.endDate.getMillis()) > 0);
            assertTrue(hours.getWorkBetween(start, timesheet.startDate.getMillis()) > 0);
        }
    }

    /** a click on the toolbar's button of the action with the given resource key */
    static void click(ExtJToolBar toolBar, String key) {
        for (Component c : toolBar.getComponents()) {
            if (c instanceof AbstractButton && key.equals(((ExtAction) ((AbstractButton) c).getAction()).getResourceKey())) {
                ((AbstractButton) c).getAction().actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, key));
                return;
            }
        }
        throw new AssertionError(key);
    }

    static Sandbox sandbox() {
        return MyWorkJobsTest.sandbox;
    }

    @Test
    public void aDateRangeBeginsOnTheDayItShows() {
        // the Tasks view's start and end pickers (TimesheetDateControl in multi-day mode)
        MultiDayTrackingDate start = new MultiDayTrackingDate(7);
        PlainDate today = new PlainDate();
        start.setDate(today);
        start.reset();
        PlainDate endOfToday = new PlainDate(today);
        endOfToday.addDays(1);
        start.getTimeScale().floor(endOfToday);
        assertEquals(endOfToday.getTime(), start.getDate().getTime());
        start.start();
        endOfToday.addDays(7);
        assertEquals(endOfToday.getTime(), start.getDate().getTime());
    }

    @Test
    public void theTimesheetHeaderFillsItsTasksCell() throws Exception {
        TimesheetHeaderPanel header = new TimesheetHeaderPanel();
        header.grid = new TimesheetPlugin(MyWorkJobsTest.logIn(), new MyWorkComponent()).grid;
        header.setSize(1000, 20);
        BufferedImage image = new BufferedImage(1000, 20, BufferedImage.TYPE_INT_RGB);
        header.paint(image.getGraphics());
        // left of its label, the Tasks cell is filled with its gray, not white
        assertEquals(new Color(88, 88, 88).getRGB(), image.getRGB(3, 10));
    }

    @Test
    public void theDailyNoteOfAnAssignmentRowIsKept() throws Exception {
        // My Work > Timesheet, the week of the assignments: a daily note for the first day on an
        // assignment row with no notes yet (the Daily Notes dialog's OK stores it the same way)
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox(), new MyWorkComponent());
        timesheet.resourceControl.setPerson(Client.getUser().getPerson());
        timesheet.trackingDateComponent.setDate(new PlainDate(start));
        assertTrue(timesheet.applyDate(timesheet.trackingDateComponent, false));
        TimesheetTreeNode row = timesheet.tree.getNodeAtRow(0);
        for (int r = 1; !row.isActual; r++)
            row = timesheet.tree.getNodeAtRow(r);
        sandbox().getTimesheetAssignmentFieldListProvider().dailyNotesField.storeData(sandbox(), row,
                new FieldStringData(sandbox(), "hello note"), new Slot(start, start + DAY), null);
        assertEquals("hello note", ((DatedNote) row.getTimesheetAssignment(true).getNotes().get(0)).note);
    }
}
