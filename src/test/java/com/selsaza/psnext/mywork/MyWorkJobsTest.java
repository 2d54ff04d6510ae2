package com.selsaza.psnext.mywork;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.DefaultTrackingDate;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My Work's assignments: a labor resource made in the Resources tab is assigned in the planner to
 * two tasks of a project that is saved and published; after a new log-in the hierarchy My Work's
 * tasks and timesheet views load (ProjectHierarchyManager.loadAssignmentHierarchy, with the
 * arguments TimesheetTree.rebuildTree gives it) holds the project with both assignments, and only
 * for a period the work overlaps; the timesheet (TimesheetPlugin, for the resource its resource
 * control selects) shows the project with both assignments.
 */
public class MyWorkJobsTest {
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;
    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception {
        admin = LoggedInClient.start("myworkjobs");
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    /** a client logged in anew, with the main window's workspaces (as PlannerProjectJobsTest) */
    static Sandbox logIn() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** NewAction.execute, up to its dialog */
    static Project newProject(String name) {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        return project;
    }

    /** TaskGrid.InsertAfterListener */
    static Task insert(Project project, Task after, String name, long duration) throws Exception {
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

    /** AssignDialog's assign, then full time over the task as its units field puts it */
    static void assign(Task task, LaborResource resource) {
        LaborAssignment assignment = new LaborAssignment(sandbox, task, resource, false);
        task.markModified();
        task.initAssignment(assignment);
        assignment.setUnits(task.getStart(), task.getFinish(), 1.0);
    }

    static ProjectHierarchyManager.AssignmentHierarchy load(long resourceId, long from, long until) {
        return Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(), resourceId,
                new PlainDate(from), new PlainDate(until), false, true, false, false, null, null);
    }

    /** a labor resource typed into the Resources grid, saved and published, as read at the next log-in */
    static LaborResource publishedResource(String first, String last) throws Throwable {
        logIn();
        // LaborResourceGridDataModel.createNewPO and the name typed into the new row, saved
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, first + " " + last, (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));

        logIn();
        LaborResource working = null;
        for (Object o : sandbox.getWorkingResources().getAll())
            if ((last + ", " + first).equals(((LaborResource) o).getName()))
                working = (LaborResource) o;
        // the Assign dialog lists published resources
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        logIn();
        LaborResource dana = null;
        for (Object o : sandbox.getLaborResources().getAll())
            if ((last + ", " + first).equals(((LaborResource) o).getName()))
                dana = (LaborResource) o;
        return dana;
    }

    @Test
    public void assignmentsOfAPublishedProjectLoadForTheResource() throws Throwable {
        LaborResource dana = publishedResource("Dana", "Reed");
        assertNotNull(dana);
        Project project = newProject("Omega");
        Task a = insert(project, null, "Write", 2 * DAY);
        Task b = insert(project, a, "Review", DAY);
        project.updateSchedule();
        assign(a, dana);
        assign(b, dana);
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, project, project);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, id, 1));
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        long now = System.currentTimeMillis();
        ProjectHierarchyManager.AssignmentHierarchy h = load(dana.getInternalId(), now - 7 * DAY, now + 7 * DAY);
        assertEquals(1, h.projects.size());
        MyWorkProject omega = (MyWorkProject) h.projects.get(0);
        assertEquals(id, omega.getInternalId());
        assertEquals("Omega", omega.getName());
        // both assignments, in the project (it has no work packages), keyed by their tasks
        assertEquals(2, omega.getAssignments().size());
        Set tasks = new HashSet();
        for (Iterator it = omega.getAssignments().iterator(); it.hasNext();)
            tasks.add(Long.valueOf(((BasicAssignment) it.next()).getProjectUid()));
        assertTrue(tasks.contains(Long.valueOf(a.getInternalId())));
        assertTrue(tasks.contains(Long.valueOf(b.getInternalId())));
        assertEquals(2, h.assignmentsById.size());

        // a period the work does not overlap, and a resource without the work, load nothing of it
        assertTrue(load(dana.getInternalId(), now + 30 * DAY, now + 40 * DAY).projects.isEmpty());
        assertFalse(load(Client.getCurrentUser().getPersonID(), now - 7 * DAY, now + 7 * DAY).projectsById.containsKey(Long.toString(id)));

        // the timesheet of the resource its resource control selects: the project and both assignments
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox, new MyWorkComponent());
        timesheet.applyTimeSpan(new PlainDate(now - 3 * DAY), new PlainDate(now + 7 * DAY), dana.getInternalId());
        Set projects = new HashSet();
        Set assignments = new HashSet();
        for (Enumeration e = ((TimesheetTreeNode) timesheet.tree.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            TimesheetTreeNode node = (TimesheetTreeNode) e.nextElement();
            if (node.isProject)
                projects.add(node.project.getName());
            if (node.assignment != null)
                assignments.add(Long.valueOf(node.assignment.getProjectUid()));
        }
        assertEquals(Collections.singleton("Omega"), projects);
        assertEquals(tasks, assignments);
    }

    /**
     * My Work > Tasks with "Show parent tasks" (includeTasks): the assignments of two subtasks hang
     * under their summary task, which stands in the project's parent tasks; without it they lie
     * in the project.
     */
    @Test
    public void parentTasksHoldTheAssignmentsOfTheirSubtasks() throws Throwable {
        LaborResource rae = publishedResource("Rae", "Fox");
        Project project = newProject("Sigma");
        Task phase = insert(project, null, "Phase", DAY);
        Task a = insert(project, phase, "Design", 3 * DAY);
        Task b = insert(project, a, "Build", 2 * DAY);
        sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
        CollectionExtIterator both = new CollectionExtIterator(new ArrayList(Arrays.asList(a, b)));
        project.indent(both);
        Task.refreshOutline(both);
        project.updateOutline();
        sandbox.getUndoManager().endOperation();
        project.updateSchedule();
        assign(a, rae);
        assign(b, rae);
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, project, project);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        long now = System.currentTimeMillis();
        MyWorkProject sigma = (MyWorkProject) Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                rae.getInternalId(), new PlainDate(now - 7 * DAY), new PlainDate(now + 7 * DAY), false, false, true, false, null, null).projects.get(0);
        assertTrue(sigma.getAssignments().isEmpty());
        assertEquals(1, sigma.getParentTasks().size());
        BasicTask parent = (BasicTask) sigma.getParentTasks().iterator().next();
        assertEquals(phase.getInternalId(), parent.getInternalId());
        assertEquals(2, parent.getLinkSet().size());
        MyWorkProject flat = (MyWorkProject) load(rae.getInternalId(), now - 7 * DAY, now + 7 * DAY).projects.get(0);
        assertTrue(flat.getParentTasks().isEmpty());
        assertEquals(2, flat.getAssignments().size());
    }

    /**
     * My Work > Tasks > Tools > Options, "Show parent tasks" and OK: the page's reset, then the
     * options tree tells the item's observers (UserOptionsTreeModel.applyChanges); the tasks view,
     * observing its active preference, hears it and finds the option set.
     */
    @Test
    public void tasksOptionsOkTellsTheTasksView() throws Exception {
        logIn();
        MyWorkTaskPreference pref = (MyWorkTaskPreference) new MyWorkComponent().getInstanceState()
                .getPreferenceManager(29, 32L).getActiveItem();
        final int[] told = {0};
        pref.addObserver((o, arg) -> told[0]++);
        TaskOptionsDialogPlugin page = (TaskOptionsDialogPlugin) pref.getDialogPlugin();
        Field box = TaskOptionsDialogPlugin.class.getDeclaredField("showParentTasksBox");
        box.setAccessible(true);
        ((javax.swing.JCheckBox) box.get(page)).setSelected(true);
        page.reset();
        pref.notifyObservers();
        assertTrue(pref.getShowChildTasks());
        assertEquals(1, told[0]);
    }

    /**
     * My Work > Timesheet > Tools > Options, "Show parent tasks" and OK: the page (attached as the
     * options tree attaches it) accepts the default spreadsheet's columns, and the timesheet's includeTasks (what its tree loads with)
     * is set, so the view reloads.
     */
    @Test
    public void timesheetOptionsShowParentTasksReachTheTimesheet() throws Exception {
        logIn();
        TimesheetPreference pref = (TimesheetPreference) new MyWorkComponent().getInstanceState()
                .getPreferenceManager(28, 32L).getActiveItem();
        TimesheetPreference before = new TimesheetPreference(pref);
        TimesheetOptionsDialogPlugin page = (TimesheetOptionsDialogPlugin) pref.getDialogPlugin();
        page.attachDialog(null);
        Field box = TimesheetOptionsDialogPlugin.class.getDeclaredField("showParentTasksCheck");
        box.setAccessible(true);
        ((javax.swing.JCheckBox) box.get(page)).setSelected(true);
        assertTrue(page.isAvailable());
        page.reset();
        assertTrue(pref.isIncludeTasks());
        assertTrue(TimesheetPlugin.preferencesDiffer(before, pref));
    }

    /**
     * My Work > Tasks: a remaining estimate typed on an assignment row and submitted
     * (TasksPlugin.commitChanges saves the row's MyAssignmentInputs, made as MyTaskTree makes them)
     * is on that assignment when the hierarchy is loaded at the next log-in.
     */
    @Test
    public void assignmentInputsSavedInTheTasksViewAreReadBack() throws Throwable {
        LaborResource eve = publishedResource("Eve", "Stone");
        Project project = newProject("Vega");
        Task a = insert(project, null, "Build", 3 * DAY);
        project.updateSchedule();
        assign(a, eve);
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, project, project);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        long now = System.currentTimeMillis();
        BasicAssignment read = (BasicAssignment) load(eve.getInternalId(), now - 7 * DAY, now + 7 * DAY).assignmentsById.get(Long.toString(a.getInternalId()));
        assertNull(read.getInputs());
        MyAssignmentInputs inputs = new MyAssignmentInputs();
        inputs.rowId = Client.getCurrentUser().getPersonID();
        inputs.projectId = read.getTaskUid();
        inputs.taskId = read.getProjectUid();
        inputs.resourceId = read.getAssignmentUid();
        inputs.workRemaining = 16;
        LinkedNodeList queue = new LinkedNodeList();
        queue.add(inputs);
        TasksPlugin.saveAssignmentInputs(queue, true, new java.util.Date());

        logIn();
        read = (BasicAssignment) load(eve.getInternalId(), now - 7 * DAY, now + 7 * DAY).assignmentsById.get(Long.toString(a.getInternalId()));
        assertEquals(16.0, read.getInputs().workRemaining, 0.0);
    }

    /** Actual Effort typed on an assignment row that has no actual dates is refused in the words of the field's own bundle. */
    @Test
    public void actualEffortWithoutActualDatesIsRefusedInPlainWords() throws Exception {
        MyTaskTreeNode row = new MyTaskTreeNode(null);
        row.isAssignment = true;
        row.assignment = new BasicAssignment();
        try {
            new SampleMyWorkTaskFieldProvider.ActualEffortField().storeData(admin.sandbox, row,
                    new FieldEffortData(admin.sandbox, 1L, TimeScale.day), null, null);
            fail("refused");
        } catch (FieldPutDataException e) {
            assertEquals("You must enter both an Actual Start and an Actual Finish.", e.getMessage());
        }
    }

    /**
     * The timesheet registers its Save as the views do (under SAVE); the My Work tool bar's Save
     * (SAVE_AS_WORKING) runs it and is enabled as it is.
     */
    @Test
    public void theToolbarSaveServesTheTimesheetsSave() throws Exception {
        logIn();
        MyWorkComponent tab = new MyWorkComponent();
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox, tab);
        tab.registerAction(ExtActionIDs.SAVE, timesheet.saveAction);
        ExtAction save = (ExtAction) tab.itemMap.get(ExtActionIDs.SAVE_AS_WORKING);
        assertNotNull(save.findListener(null));
        timesheet.saveAction.setEnabled(true);
        save.updateEnabled();
        assertTrue(save.isEnabled());
        timesheet.saveAction.setEnabled(false);
        save.updateEnabled();
        assertFalse(save.isEnabled());
        tab.unregisterAction(ExtActionIDs.SAVE, timesheet.saveAction);
        assertNull(save.findListener(null));
    }

    /** Add Assignment's "Select assignment" grid: the user's options give it the name column its outline is drawn in. */
    @Test
    public void theAddAssignmentGridHasTheOutlineNameColumn() throws Exception {
        logIn();
        AddTaskGridDataModel.AddTaskColumnModel columns = sandbox.getUser().getMyWorkOptions().getAddTaskOptions().getColumnModel();
        assertEquals(1, columns.getFieldCount());
        assertSame(FieldSandboxUtilities.findFieldByIds(sandbox, 1, 1), columns.getField(0));
    }

    /**
     * My Work > Add Assignment: the dialog's tree lists only the published projects holding a task
     * its filters let through ("Void" has none), with the tasks whose name and ID contain what the
     * user typed, each shown as "name (ID)".
     */
    @Test
    public void theAddAssignmentDialogListsWhatItsFiltersAsk() throws Throwable {
        logIn();
        Project kappa = newProject("Kappa");
        Task a = insert(kappa, null, "Design", 3 * DAY);
        Task b = insert(kappa, a, "Build", 2 * DAY);
        kappa.updateSchedule();
        for (Project project : new Project[] { kappa, newProject("Void") }) {
            assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
            CloseAction close = new CloseAction(sandbox, PLANNER);
            close.getCommand().execute(sandbox, close, project, project);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            PublishAction publish = new PublishAction(sandbox);
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        }
        logIn();
        AddTaskDlg.FilteringOptions options = new AddTaskDlg.FilteringOptions();
        String design = "Design (" + a.getId() + ")", build = "Build (" + b.getId() + ")";
        assertEquals(Arrays.asList("Kappa", design, build), addTaskRows(options));
        options.setNameFilter("des");
        assertEquals(Arrays.asList("Kappa", design), addTaskRows(options));
        options.setNameFilter("");
        options.setIdFilter(b.getId());
        assertEquals(Arrays.asList("Kappa", build), addTaskRows(options));
        options.setIdFilter("zzz");
        assertTrue(addTaskRows(options).isEmpty());
    }

    /**
     * My Work > Add Assignment: a task with a Work Package Id typed into its Work cell is a work
     * package of its own; its project opened, the package holds the task's row, shown as "name (ID)".
     */
    @Test
    public void aTaskWithAWorkPackageIdIsShownUnderItsPackage() throws Throwable {
        logIn();
        Project nu = newProject("Nu");
        Task prune = insert(nu, null, "Prune", 2 * DAY);
        nu.updateSchedule();
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        new Task.WorkPackageIdField(sandbox).putData(sandbox, prune, new FieldStringData(sandbox, "Northrow"), null, null);
        sandbox.getUndoManager().endOperation();
        assertTrue(SaveAction.saveProject(nu, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, nu, nu);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, nu.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        logIn();
        AddTaskTree dialog = new AddTaskTree(2, Client.getCurrentUser().getPersonID(), new HashMap(), new HashMap(),
                new HashMap(), null, null, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        AddTaskTreeNode row = (AddTaskTreeNode) firstTaskOf(dialog, "Nu").get(0);
        assertTrue(row.isTask);
        assertEquals("Prune (" + prune.getId() + ")", row.getDisplayText());
    }

    @Test
    public void aTaskReadForMyWorkCarriesItsDatesAndCompletion() throws Throwable {
        logIn();
        Project lambda = newProject("Lambda");
        Task survey = insert(lambda, null, "Survey", 2 * DAY);
        lambda.updateSchedule();
        survey.setPercentDone(40);
        assertTrue(SaveAction.saveProject(lambda, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        // the task as My Work reads it, prepared as the Tasks view prepares its task rows
        MyWorkTask task = Client.getHierarchyManager().findWorkPackageTask(survey.getInternalId());
        assertTrue(task.prepare(sandbox));
        assertEquals(survey.getStart(), task.getStartDate().getTime());
        assertEquals(survey.getFinish(), task.getFinishDate().getTime());
        assertEquals(0.4, task.getPercentComplete(), 1e-9);
    }

    /**
     * My Work > Show Task: a task of the user's published project picked in the dialog (selection
     * mode 1) becomes a task row of the Tasks view whose columns read its task, named with its
     * name and duration; picked in Add Assignment (mode 2), an assignment row.
     */
    @Test
    public void aTaskPickedInShowTaskIsATaskRowOfTheTasksView() throws Throwable {
        logIn();
        Project mu = newProject("Mu");
        Task audit = insert(mu, null, "Audit", DAY);
        mu.updateSchedule();
        assertTrue(SaveAction.saveProject(mu, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, mu, mu);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, mu.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        logIn();
        long me = Client.getCurrentUser().getPersonID();
        PlainDate from = new PlainDate(audit.getStart() - 7 * DAY), until = new PlainDate(audit.getStart() + 7 * DAY);
        MyTaskTree tasks = new TasksPlugin(sandbox, new MyWorkComponent()).taskTree;
        tasks.loadTree(me, from, until, true);
        // TasksPlugin.showTasksDialog: the dialog's tree over the view's caches, the task picked
        AddTaskTree dialog = new AddTaskTree(1, me, tasks.taskIndex, tasks.projectCache, tasks.workPackageCache,
                from, until, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        tasks.addTasks(firstTaskOf(dialog, "Mu"), false);
        tasks.loadTree(me, from, until, false);
        MyTaskTreeNode row = null;
        for (Enumeration e = ((MyTaskTreeNode) tasks.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            MyTaskTreeNode n = (MyTaskTreeNode) e.nextElement();
            if (n.isTask)
                row = n;
        }
        assertSame(row.myTask, row.task);
        // the row's label and Duration: the task's name and duration
        assertEquals("Audit", row.getDisplayLabel());
        assertEquals(audit.getDuration(), (long) row.myTask.getDuration());
        assertEquals(audit.getId(), ((FieldStringData) new SampleMyWorkTaskFieldProvider.IDField(sandbox, 0)
                .fetchData(sandbox, row, null)).getString());
        assertFalse(row.isReadOnly());

        // Add Assignment (selection mode 2) of the same task: an assignment row that reads the task's fields
        AddTaskTree assign = new AddTaskTree(2, me, tasks.assignmentIndex, tasks.projectCache, tasks.workPackageCache,
                from, until, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        tasks.addAssignments(firstTaskOf(assign, "Mu"), from, until, me, false);
        tasks.loadTree(me, from, until, false);
        row = null;
        for (Enumeration e = ((MyTaskTreeNode) tasks.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            MyTaskTreeNode n = (MyTaskTreeNode) e.nextElement();
            if (n.isAssignment && "Audit".equals(n.assignment.getTaskName()))
                row = n;
        }
        assertFalse(row.isReadOnly());
    }

    /**
     * My Work > Add Assignment: the work packages (tasks with a Work Package Id) of two published
     * projects are each listed once at the top of the dialog's tree, with their own project's name.
     */
    @Test
    public void eachWorkPackageIsListedOnceAtTheTopOfAddAssignment() throws Throwable {
        logIn();
        for (String[] names : new String[][] { { "Rho", "Prune" }, { "Tau", "Spray" } }) {
            Project project = newProject(names[0]);
            Task task = insert(project, null, names[1], DAY);
            project.updateSchedule();
            task.setWorkPackageId(names[1] + "row");
            assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
            CloseAction close = new CloseAction(sandbox, PLANNER);
            close.getCommand().execute(sandbox, close, project, project);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            PublishAction publish = new PublishAction(sandbox);
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        }
        logIn();
        AddTaskTree tree = new AddTaskTree(2, Client.getCurrentUser().getPersonID(), new HashMap(), new HashMap(),
                new HashMap(), null, null, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        tree.loadTree(Client.getCurrentUser().getPerson());
        List rows = new ArrayList();
        for (Enumeration e = ((AddTaskTreeNode) tree.getRoot()).children(); e.hasMoreElements();) {
            AddTaskTreeNode node = (AddTaskTreeNode) e.nextElement();
            if (node.isWorkPackage && Arrays.asList("Rho", "Tau").contains(node.workPackage.projectName))
                rows.add(node.workPackage.projectName + ": " + node.workPackage.taskName);
        }
        assertEquals(Arrays.asList("Rho: Prune", "Tau: Spray"), rows);
    }

    /**
     * My Work > Timesheet > Add Assignment of two tasks of a published project the resource is not
     * assigned to, one with a Work Package Id typed into its Work cell: the ID column of each added
     * row, and of the work package's row, shows the task's ID, as the rows of assignments do.
     */
    @Test
    public void rowsAddedThroughAddAssignmentShowTheirTaskIds() throws Throwable {
        LaborResource fay = publishedResource("Fay", "Marsh");
        Project xi = newProject("Xi");
        Task grind = insert(xi, null, "Grind", 2 * DAY);
        Task spray = insert(xi, grind, "Spray", DAY);
        xi.updateSchedule();
        new Task.WorkPackageIdField(sandbox).putData(sandbox, spray, new FieldStringData(sandbox, "Westrow"), null, null);
        assertTrue(SaveAction.saveProject(xi, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, xi, xi);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, xi.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        // the timesheet's first week (TimesheetPlugin.init, then applyDate), shown for the resource
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox, new MyWorkComponent());
        timesheet.trackingDateComponent.setTrackingDate(new DefaultTrackingDate(
                sandbox.getSettings().getTimesheetRangeTimeScale(timesheet.getPeriodType()), false));
        timesheet.dateControl.updateEndDate();
        PlainDate from = timesheet.startDate, until = timesheet.endDate;
        timesheet.applyTimeSpan(from, until, fay.getInternalId());
        // Add Assignment (TimesheetPlugin's dialog, selection mode 0): both tasks picked, then OK
        TimesheetTree tree = timesheet.tree;
        AddTaskTree dialog = new AddTaskTree(0, fay.getInternalId(), tree.assignmentKeys, tree.projectCache,
                tree.workPackageCache, from, until, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        dialog.loadTree(Client.getCurrentUser().getPerson());
        ArrayList picked = new ArrayList();
        for (Enumeration e = ((AddTaskTreeNode) dialog.getRoot()).children(); e.hasMoreElements();) {
            AddTaskTreeNode project = (AddTaskTreeNode) e.nextElement();
            if (project.project == null || !"Xi".equals(project.project.getName()))
                continue;
            dialog.loadProject(project, true);
            for (Enumeration t = project.depthFirstEnumeration(); t.hasMoreElements();) {
                AddTaskTreeNode n = (AddTaskTreeNode) t.nextElement();
                if (n.myWorkTask != null)
                    picked.add(n);
            }
        }
        assertEquals(2, picked.size());
        tree.addNewTasks(picked, from, until);
        tree.rebuildTree(from, until, fay.getInternalId(), false);
        tree.rebuildRowIndex();

        // the cells of the ID column, by row
        int id = -1;
        for (int c = 0; c < timesheet.dataModel.getNumColumns(); c++)
            if (timesheet.getGridPreferences().getField(c, timesheet.dataModel.slotCount) == sandbox.getTimesheetFields().taskIdField)
                id = c;
        HashMap ids = new HashMap();
        for (int r = 0; r < tree.getRowCount(); r++) {
            TimesheetTreeNode row = tree.getNodeAtRow(r);
            if (row != null && row.isWorkPackage)
                ids.put("package " + row.workPackage.taskName, String.valueOf(timesheet.dataModel.getCellContent(row, r, id)));
            else if (row != null && row.isAssignment)
                ids.put(row.assignment.getTaskName(), String.valueOf(timesheet.dataModel.getCellContent(row, r, id)));
        }
        HashMap expected = new HashMap();
        expected.put("Grind", grind.getId());
        expected.put("Spray", spray.getId());
        expected.put("package Spray", spray.getId());
        assertEquals(expected, ids);
    }

    /**
     * My Work > Timesheet with "Show parent tasks": a published project with two summary tasks, each
     * over an assigned subtask. Each parent task's row shows the task's ID in the ID column and its
     * name in the Name column.
     */
    @Test
    public void parentTaskRowsShowTheirIdsInTheIdColumn() throws Throwable {
        LaborResource ivo = publishedResource("Ivo", "Lark");
        Project pane = newProject("Pane");
        Task glazing = insert(pane, null, "Glazing", DAY);
        Task fit = insert(pane, glazing, "Fit", 2 * DAY);
        Task framing = insert(pane, fit, "Framing", DAY);
        Task plumb = insert(pane, framing, "Plumb", 3 * DAY);
        sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
        CollectionExtIterator both = new CollectionExtIterator(new ArrayList(Arrays.asList(fit, plumb)));
        pane.indent(both);
        Task.refreshOutline(both);
        pane.updateOutline();
        sandbox.getUndoManager().endOperation();
        pane.updateSchedule();
        assign(fit, ivo);
        assign(plumb, ivo);
        assertTrue(SaveAction.saveProject(pane, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, pane, pane);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, pane.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        // the timesheet's first week, with Show parent tasks, shown for the resource
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox, new MyWorkComponent());
        timesheet.preferenceContainer.getActivePreference().setIncludeTasks(true);
        timesheet.trackingDateComponent.setTrackingDate(new DefaultTrackingDate(
                sandbox.getSettings().getTimesheetRangeTimeScale(timesheet.getPeriodType()), false));
        timesheet.dateControl.updateEndDate();
        // the week its tasks start in, picked in the date control (on a weekend they start the next week)
        timesheet.trackingDateComponent.setDate(new PlainDate(Util.getApp().getServerTimeZone(), glazing.getStart()));
        timesheet.applyTimeSpan(timesheet.startDate, timesheet.endDate, ivo.getInternalId());

        // the Name and ID cells of each parent task's row
        int name = -1, id = -1;
        for (int c = 0; c < timesheet.dataModel.getNumColumns(); c++) {
            Object field = timesheet.getGridPreferences().getField(c, timesheet.dataModel.slotCount);
            if (field == sandbox.getTimesheetFields().taskIdField)
                id = c;
            else if (field == sandbox.getTimesheetFields().taskNameField)
                name = c;
        }
        HashMap cells = new HashMap();
        TimesheetTree tree = timesheet.tree;
        for (int r = 0; r < tree.getRowCount(); r++) {
            TimesheetTreeNode row = tree.getNodeAtRow(r);
            if (row != null && row.isTask)
                cells.put(row.getDisplayText(), timesheet.dataModel.getCellContent(row, r, name) + " "
                        + timesheet.dataModel.getCellContent(row, r, id));
        }
        HashMap expected = new HashMap();
        expected.put("Glazing", "Glazing " + glazing.getId());
        expected.put("Framing", "Framing " + framing.getId());
        assertEquals(expected, cells);
    }

    /**
     * My Work > Tasks, its Start on the day two one-day tasks of the user's published projects end
     * (the day the planner schedules them, as the view's own Start control takes it): the
     * Assignments group lists them with the longer task, each under its own project; with Start on
     * the day the longer task ends, the tasks that ended before stay out.
     */
    @Test
    public void theTasksViewListsTheTasksThatEndOnItsStartDay() throws Throwable {
        Sandbox sb = logIn();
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

        sb = logIn();
        LaborResource me = sb.getPublishedResources().findByPersonId(user.getPersonID());
        Task weft = null, warp = null;
        for (String[] names : new String[][] { { "Loom", "Weft", "Warp" }, { "Quay", "Haul", null } }) {
            Project project = newProject(names[0]);
            Task oneDay = insert(project, null, names[1], DAY);
            Task longer = names[2] == null ? null : insert(project, oneDay, names[2], 3 * DAY);
            project.updateSchedule();
            assign(oneDay, me);
            if (longer != null)
                assign(longer, me);
            assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, PLANNER));
            CloseAction close = new CloseAction(sb, PLANNER);
            close.getCommand().execute(sb, close, project, project);
            ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
            PublishAction publish = new PublishAction(sb);
            assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));
            if (longer != null) {
                weft = oneDay;
                warp = longer;
            }
        }

        logIn();
        // the view's first dates (TasksPlugin.init), then its Start set to a day as a typed date is
        TasksPlugin tasks = new TasksPlugin(sandbox, new MyWorkComponent());
        tasks.dateControl.updateEndDate();
        tasks.dateControl.getStartComponent().setDateAndNotify(new PlainDate(Util.getApp().getServerTimeZone(), weft.getFinish()));
        assertEquals(Arrays.asList("Loom: Warp", "Loom: Weft", "Quay: Haul"), assignmentRows(tasks));
        tasks.dateControl.getStartComponent().setDateAndNotify(new PlainDate(Util.getApp().getServerTimeZone(), warp.getFinish()));
        assertEquals(Arrays.asList("Loom: Warp"), assignmentRows(tasks));
    }

    /** the Tasks view's assignment rows of Loom and Quay, as "project: task", sorted */
    static List assignmentRows(TasksPlugin tasks) {
        List rows = new ArrayList();
        for (Enumeration e = ((MyTaskTreeNode) tasks.taskTree.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
            MyTaskTreeNode n = (MyTaskTreeNode) e.nextElement();
            MyWorkProject project = n.isAssignment ? ((MyTaskTreeNode) n.getParent()).project : null;
            if (project != null && Arrays.asList("Loom", "Quay").contains(project.getName()))
                rows.add(project.getName() + ": " + n.assignment.getTaskName());
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * My Work > Timesheet: a number typed into a day cell of an assignment's own row (the row above
     * its Actual row) is stored as that day's hours of the assignment, read on its Actual row and in
     * the day's total, for each of two tasks; an emptied cell clears them.
     */
    @Test
    public void hoursTypedOnAnAssignmentsOwnRowAreItsActualHours() throws Throwable {
        LaborResource ivo = publishedResource("Ivo", "Lark");
        Project phi = newProject("Phi");
        Task stack = insert(phi, null, "Stack", 5 * DAY);
        Task tar = insert(phi, stack, "Tar", 5 * DAY);
        phi.updateSchedule();
        assign(stack, ivo);
        assign(tar, ivo);
        assertTrue(SaveAction.saveProject(phi, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, phi, phi);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, phi.getInternalId(), 1));
        PublishAction publish = new PublishAction(sandbox);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        TimesheetPlugin timesheet = new TimesheetPlugin(sandbox, new MyWorkComponent());
        timesheet.trackingDateComponent.setTrackingDate(new DefaultTrackingDate(
                sandbox.getSettings().getTimesheetRangeTimeScale(timesheet.getPeriodType()), false));
        timesheet.dateControl.updateEndDate();
        // the week its tasks start in, picked in the date control (on a weekend they start the next week)
        timesheet.trackingDateComponent.setDate(new PlainDate(Util.getApp().getServerTimeZone(), stack.getStart()));
        timesheet.applyTimeSpan(timesheet.startDate, timesheet.endDate, ivo.getInternalId());
        TimesheetGridDataModel model = timesheet.dataModel;
        TimesheetTree tree = timesheet.tree;
        HashMap hours = new HashMap();
        for (int r = 0; r < tree.getRowCount(); r++) {
            TimesheetTreeNode row = tree.getNodeAtRow(r);
            if (row == null || !row.isAssignment || !Arrays.asList("Stack", "Tar").contains(row.assignment.getTaskName()))
                continue;
            // the first day of the week the row takes hours on
            int col = -1;
            for (int c = model.getNumColumns() - 1; c >= 0; c--) {
                int day = timesheet.getGridPreferences().toFieldIndex(c, model.slotCount);
                if (day >= -10000 && day < -10000 + model.slotCount && model.isCellEditable(r, c))
                    col = c;
            }
            Slot slot = model.slots[timesheet.getGridPreferences().toFieldIndex(col, model.slotCount) + 10000];
            String typed = "Stack".equals(row.assignment.getTaskName()) ? "2" : "1.5";
            assertTrue(model.setCellValue(typed, r, col));
            TimesheetTreeNode actual = tree.getNodeAtRow(r + 1);
            assertTrue(actual.isActual);
            assertSame(row.assignment, actual.assignment);
            hours.put(row.assignment.getTaskName(), Double.valueOf(
                    actual.getSlotList(false).getWorkBetween(slot.getStart(), slot.getEnd()) / TimeScale.hour.getTickLength()));
            assertEquals(model.getCellContent(actual, r + 1, col), model.getCellContent(null, tree.getRowCount(), col));
            assertTrue(model.setCellValue("", r, col));
            assertEquals(0.0, actual.getSlotList(false).getWorkBetween(slot.getStart(), slot.getEnd()), 0.0);
        }
        HashMap expected = new HashMap();
        expected.put("Stack", Double.valueOf(2));
        expected.put("Tar", Double.valueOf(1.5));
        assertEquals(expected, hours);
    }

    /**
     * Show Task / Add Assignment: a summary task whose own work tasks are all complete still lists
     * the open tasks of its outline children.
     */
    @Test
    public void anOpenSubtaskShowsUnderASummaryWhoseOwnTasksAreDone() throws Throwable {
        logIn();
        Project omicron = newProject("Omicron");
        Task done = insert(omicron, null, "Dig", 2 * DAY);
        Task open = insert(omicron, done, "Fill", DAY);
        omicron.updateSchedule();
        done.setPercentDone(100);
        assertTrue(SaveAction.saveProject(omicron, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        MyWorkTask doneTask = Client.getHierarchyManager().findWorkPackageTask(done.getInternalId());
        MyWorkTask openTask = Client.getHierarchyManager().findWorkPackageTask(open.getInternalId());
        assertTrue(doneTask.prepare(sandbox) && openTask.prepare(sandbox));
        BasicTask summary = new BasicTask();
        summary.getSummarySet().add(doneTask);
        BasicTask child = new BasicTask();
        child.getSummarySet().add(openTask);
        summary.getOutlineSet().add(child);
        AddTaskTree tree = new AddTaskTree(2, Client.getCurrentUser().getPersonID(), new HashMap(), new HashMap(),
                new HashMap(), null, null, new AddTaskDlg.FilteringOptions(), -1L, -1L);
        AddTaskTreeNode node = tree.createTaskNode(summary, false);
        assertNotNull(node);
        assertSame(openTask, ((AddTaskTreeNode) node.getFirstLeaf()).myWorkTask);
    }

    /** My Work > Calendar: a change to the new pending calendar leaves the active calendar as it was. */
    @Test
    public void editingANewPendingCalendarLeavesTheActiveOneAlone() throws Throwable {
        logIn();
        CalendarPlugin calendar = new CalendarPlugin(new MyWorkComponent());
        MergeWorkSchedule active = new MergeWorkSchedule(sandbox.getDefaultWorkSchedule());
        calendar.loadCalendarInputs(Client.getCurrentUser().getPersonID(), active);
        calendar.calendarInputs.getSchedule().getOverrideSchedule().setDayHours(sandbox.getTimeZone(), 6, new int[] { 9, 12 });
        assertTrue(active.getOverrideSchedule().isEmpty());
    }

    /** A calendar's Owner ID field (e-mail) names its owner when no ID was stored with it. */
    @Test
    public void aCalendarsOwnerIdComesFromItsOwnerWhenNoneIsStored() throws Throwable {
        logIn();
        CalendarInputs inputs = new CalendarInputs();
        inputs.setInternalId(Client.getCurrentUser().getPersonID());
        FieldStringData id = (FieldStringData) new CalendarInputs.OwnerIDField(sandbox).fetchData(sandbox, inputs, null);
        assertEquals(Client.getCurrentUser().getExposedID(), id.getString());
    }

    /** the first task row of a project in the Show Task / Add Assignment tree, the project opened */
    static ArrayList firstTaskOf(AddTaskTree dialog, String name) {
        dialog.loadTree(Client.getCurrentUser().getPerson());
        ArrayList picked = new ArrayList();
        for (Enumeration e = ((AddTaskTreeNode) dialog.getRoot()).children(); e.hasMoreElements();) {
            AddTaskTreeNode project = (AddTaskTreeNode) e.nextElement();
            if (project.project != null && name.equals(project.project.getName())) {
                dialog.loadProject(project, true);
                picked.add(project.getFirstLeaf());
            }
        }
        return picked;
    }

    /** the rows of the Add Assignment tree (TasksPlugin's selection mode 2) for Kappa and Void, each project opened (the work packages listed at its root skipped) */
    static List addTaskRows(AddTaskDlg.FilteringOptions options) {
        AddTaskTree tree = new AddTaskTree(2, Client.getCurrentUser().getPersonID(), new HashMap(), new HashMap(),
                new HashMap(), null, null, options, -1L, -1L);
        tree.loadTree(Client.getCurrentUser().getPerson());
        List rows = new ArrayList();
        for (Enumeration e = ((AddTaskTreeNode) tree.getRoot()).children(); e.hasMoreElements();) {
            AddTaskTreeNode project = (AddTaskTreeNode) e.nextElement();
            if (project.project == null || !Arrays.asList("Kappa", "Void").contains(project.project.getName()))
                continue;
            rows.add(project.project.getName());
            tree.loadProject(project, true);
            for (Enumeration t = project.children(); t.hasMoreElements();)
                rows.add(((AddTaskTreeNode) t.nextElement()).getDisplayText());
        }
        return rows;
    }
}
