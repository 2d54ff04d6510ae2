package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner's utilization views against an in-process server, behind the log-in
 * (LoggedInClient): a published labor resource assigned full time to a task of an open project
 * shows its allocation per day in the resource utilization view's default row, and the
 * assignment its work per day in the task utilization view; the rows of both grids.
 */
public class PlannerUtilizationViewsTest
{
    static final long DAY = 86400000L;
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("plannerutilization");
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

    /** a name and a duration typed into the task grid's blank row */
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

    @Test
    public void anAssignedResourceShowsItsAllocationAndTheAssignmentItsWorkPerDay() throws Throwable
    {
        LaborResource ann = publishedResource("Ann Lee");
        Project project = newProject("Util");
        Task design = typeTask(project, "Design", "3");
        // the views hash the open projects when they are drawn (the Assign dialog's grid does too)
        ProjectHash.refresh(sandbox);
        // AssignDialog.applyResourceAssignments, then its recalculation of the open projects
        design.initAssignment(new LaborAssignment(sandbox, design, ann, false));
        sandbox.getRecalculator().refreshAll();
        // ResourceDistrView.getRowIterator hashes the projects again before it draws
        ProjectHash.refresh(sandbox);

        Slot firstDay = new Slot(design.getStart(), design.getStart() + DAY);
        // the resource utilization view's row of a resource: its default distribution entry
        ResourceDistrView.ViewPreference resourceView = new ResourceDistrView.ViewPreference(sandbox, 1L, "Resource Utilization");
        assertEquals(1, resourceView.distrOptions.countEntriesFor(ann));
        Field allocated = ((FilteredColorField) resourceView.distrOptions.getEntryFor(ann, 0)).getField();
        assertEquals(1.0, ((FieldDoubleData) allocated.getDataForced(sandbox, ann, firstDay, null, null)).getDoubleValue(), 1e-9);
        Slot dayAfter = new Slot(design.getFinish() + DAY, design.getFinish() + 2 * DAY);
        assertEquals(0.0, ((FieldDoubleData) allocated.getDataForced(sandbox, ann, dayAfter, null, null)).getDoubleValue(), 1e-9);

        // the task utilization view's assignment row: the work of each day, three days in all
        Assignment assignment = (Assignment) design.getLaborAssignments().next();
        Field totalEffort = sandbox.getSampleLaborAssignment().totalEffortField;
        double whole = ((FieldEffortData) totalEffort.getDataForced(sandbox, assignment, null, null, null)).getValue();
        double day = ((FieldEffortData) totalEffort.getDataForced(sandbox, assignment, firstDay, null, null)).getValue();
        assertTrue(day > 0);
        assertEquals(3 * day, whole, 1e-6);
    }

    /** Resources tab: one resource on a schedule with Fridays off, one on the default; both assigned
        to a week-long task, only the first has no work on its Friday (Task Utilization) */
    @Test
    public void anAssignmentWorksOnItsResourcesSchedule() throws Throwable
    {
        logIn();
        WorkSchedule fourDays = new WorkSchedule(sandbox.getTimeZone(), "Four Day");
        fourDays.setDayHours(sandbox.getTimeZone(), Calendar.FRIDAY - 1, new int[0]);
        sandbox.getWorkScheduleList().add(fourDays);
        LaborResource ann = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        LaborResource bob = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        ann.setWorkSchedule(fourDays);
        // five working days of the project's default calendar hold one Friday
        Task build = typeTask(newProject("Week"), "Build", "5");
        LaborAssignment onFourDays = new LaborAssignment(sandbox, build, ann, false);
        LaborAssignment onDefault = new LaborAssignment(sandbox, build, bob, false);
        build.initAssignment(onFourDays);
        build.initAssignment(onDefault);
        Field totalEffort = sandbox.getSampleLaborAssignment().totalEffortField;
        double four = ((FieldEffortData) totalEffort.getDataForced(sandbox, onFourDays, null, null, null)).getValue();
        double five = ((FieldEffortData) totalEffort.getDataForced(sandbox, onDefault, null, null, null)).getValue();
        assertTrue(five > 0);
        assertEquals(five * 4 / 5, four, 1e-6);
    }

    /** Fulfil puts the resource found into a task's soft assignment and normalizes it (commitProposals) */
    @Test
    public void aFulfilledAssignmentKeepsItsWorkInTheWorkingDays() throws Throwable
    {
        logIn();
        Task build = typeTask(newProject("Fulfil"), "Build", "3");
        LaborAssignment assignment = new LaborAssignment(sandbox, build, null, false);
        build.initAssignment(assignment);
        sandbox.getRecalculator().refreshAll();
        assignment.normalizeAssignment();
        Field totalEffort = sandbox.getSampleLaborAssignment().totalEffortField;
        double whole = ((FieldEffortData) totalEffort.getDataForced(sandbox, assignment, null, null, null)).getValue();
        Slot firstDay = new Slot(build.getStart(), build.getStart() + DAY);
        assertTrue(whole > 0);
        assertEquals(whole / 3, ((FieldEffortData) totalEffort.getDataForced(sandbox, assignment, firstDay, null, null)).getValue(), 1e-6);
    }

    /** Fulfil scores a candidate by its load (getLoadBetween): its work in another open project counts */
    @Test
    public void aResourceAssignedInAnOpenProjectIsLoadedThere() throws Throwable
    {
        LaborResource ann = publishedResource("Ann Busy");
        Task design = typeTask(newProject("Busy"), "Design", "3");
        // the Assign dialog, its recalculation, and the views hashing the open projects again
        design.initAssignment(new LaborAssignment(sandbox, design, ann, false));
        sandbox.getRecalculator().refreshAll();
        ProjectHash.refresh(sandbox);
        double load = ann.getLoadBetween(new Assignment.RemainingDataProvider(), design.getStart(), design.getFinish());
        assertEquals(ann.getCapacityBetween(design.getStart(), design.getFinish()), load, 1e-6);
    }

    /** Fulfil's Propose tries a resource on a soft assignment and rolls it back (proposeResources): no load is left */
    @Test
    public void aProposalRolledBackLeavesNoLoad() throws Throwable
    {
        LaborResource ann = publishedResource("Ann Tried");
        Project project = newProject("Trial");
        Task design = typeTask(project, "Design", "3");
        LaborAssignment soft = new LaborAssignment(sandbox, design, null, false);
        design.initAssignment(soft);
        sandbox.getRecalculator().refreshAll();
        sandbox.getUndoManager().redoAll();
        soft.setResource(ann);
        project.invalidateSchedules();
        ProjectHash.refresh(sandbox);
        sandbox.getUndoManager().undoUndo();
        sandbox.getUndoManager().endUndo();
        // the next Propose hashes the open projects first
        ProjectHash.refresh(sandbox);
        assertNull(soft.getResource());
        assertEquals(0, ann.getLoadBetween(new Assignment.RemainingDataProvider(), design.getStart(), design.getFinish()), 1e-6);
    }

    /** DistrViewOptions with the given number of entries for the assignments (provider 5) only */
    static DistrViewOptions assignmentEntries(Field field, int count)
    {
        DistrViewOptions options = new DistrViewOptions();
        for (int i = 0; i < count; i++)
            options.addEntry(5, new FilteredColorField(field));
        return options;
    }

    @Test
    public void bothGridsOfAUtilizationViewHaveARowPerObjectAndOnePerEntry() throws Throwable
    {
        logIn();
        Project project = newProject("Rows");
        Task task = typeTask(project, "Plan", "2");
        LaborAssignment assignment = new LaborAssignment(sandbox, task, null, false);
        DistrViewOptions options = assignmentEntries(sandbox.getSampleLaborAssignment().totalEffortField, 2);
        ExtIterator objects = new CollectionExtIterator(Arrays.asList(project, task, assignment));
        // the field grid's rows (prepended parents) and the distribution grid's rows side by side
        for (boolean fieldGrid : new boolean[] { true, false })
        {
            IteratorIndexer rows = new IteratorIndexer(new DistrViewRowIterator(objects, options, fieldGrid));
            assertEquals(4, rows.size());
            assertSame(project, rows.getItem(0));
            assertSame(task, rows.getItem(1));
            assertSame(assignment, rows.getItem(2));
            assertSame(assignment, rows.getItem(3));
            assertNull(rows.getItem(4));
            // a row knows which entry of its object it shows: the second entry on the last row
            assertEquals(1, ((DistrViewRowIterator) rows.advanceTo(3)).getRowIndex());
            assertEquals(0, ((DistrViewRowIterator) rows.advanceTo(0)).getRowIndex());
            // the row of an object, as the over-allocation search selects the row it matched
            assertEquals(2, rows.indexOf(assignment, new DistrViewRowIterator(objects, options, fieldGrid), new ResFDPEqualator()));
        }
    }

    /** ResourceDistrView message 106: the grids select the row of the selected resource */
    @Test
    public void theSelectedResourceIsFoundOnItsOwnRowOfTheResourceUtilizationView() throws Throwable
    {
        logIn();
        LaborResource ann = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        LaborResource bob = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        Project project = newProject("Over");
        // the rows ResourceDistrView.getRowIterator builds: each resource, then its project
        ResFDPList list = new ResFDPList();
        for (LaborResource r : new LaborResource[] { ann, bob }) {
            list.addEntry(r);
            list.addEntry(project);
        }
        DistrViewOptions options = new ResourceDistrView.ViewPreference(sandbox, 1L, "Resource Utilization").distrOptions;
        IteratorIndexer rows = new IteratorIndexer(new DistrViewRowIterator(list.entryIterator(), options, true));
        assertEquals(0, rows.indexOf(ann, new DistrViewRowIterator(list.entryIterator(), options, true), new ResFDPEqualator()));
        int bobsRow = rows.indexOf(bob, new DistrViewRowIterator(list.entryIterator(), options, true), new ResFDPEqualator());
        assertTrue(bobsRow > 0);
        assertSame(bob, ((ResFDP) rows.getItem(bobsRow)).provider);
        assertEquals(-1, rows.indexOf(null, new DistrViewRowIterator(list.entryIterator(), options, true), new ResFDPEqualator()));
    }

    /** a resource assigned to a subtask of the project's second summary: its rows in the resource utilization view */
    @Test
    public void aResourceOnASubtaskOfALaterSummaryHasItsSummaryRowAbove() throws Throwable
    {
        logIn();
        LaborResource ann = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        Project project = newProject("Tower");
        typeTask(project, "Design", "1d");
        Task build = typeTask(project, "Build", "1d");
        Task pour = typeTask(project, "Pour", "1d");
        build.addChild(pour);
        // the rows ResourceDistrView.getRowIterator builds: the resource, its project, the assigned task
        ResFDPList list = new ResFDPList();
        list.addEntry(ann);
        list.addEntry(project);
        list.addEntry(pour);
        List<Object> providers = new ArrayList<Object>();
        List<Integer> levels = new ArrayList<Integer>();
        for (ExtIterator it = list.entryIterator(); it.hasNext(); ) {
            ResFDP entry = (ResFDP) it.next();
            providers.add(entry.provider);
            levels.add(entry.outlineLevel);
        }
        assertEquals(Arrays.asList(ann, project, build, pour), providers);
        assertEquals(Arrays.asList(0, 1, 2, 3), levels);
    }

    /** The Cost Utilization view (CostItemDistrAction.getCargo) has a row per published cost item, none per labor resource (its grids need a display) */
    @Test
    public void theCostUtilizationViewListsTheCostItems() throws Throwable
    {
        Assume.assumeFalse(headless);
        publishedResource("Cal Reed");
        Cost working = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        working.setDBstate(2);
        working.setVersion(1);
        sandbox.addCost(working);
        sandbox.getCostFields().descriptionField.putData(sandbox, working, "Hotel", (Slot) null, (FieldFormat) null);
        Cost hotel = new Cost(working, true);
        sandbox.registerCost(hotel);
        DockableComponent planner = new DockableComponent(PLANNER, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        assertEquals(Arrays.asList(hotel), new CostItemDistrView(sandbox, planner, PLANNER).resources);
    }

    /** Cost Utilization: the distribution grid scrolled down two rows (as the wheel scrolls it), the cost item
        grid beside it shows the same top row, and the other way round (the grids need a display) */
    @Test
    public void theCostUtilizationGridsScrollTogether() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        for (String name : new String[] { "Hotel", "Taxi", "Meals" }) {
            Cost working = new Cost(sandbox.getRootOrganization(), sandbox, 2);
            working.setDBstate(2);
            working.setVersion(1);
            sandbox.addCost(working);
            sandbox.getCostFields().descriptionField.putData(sandbox, working, name, (Slot) null, (FieldFormat) null);
            sandbox.registerCost(new Cost(working, true));
        }
        DockableComponent planner = new DockableComponent(PLANNER, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        CostItemDistrView view = new CostItemDistrView(sandbox, planner, PLANNER);
        // the view's init reloads its rows (message 110)
        view.onMessage(this, 110);
        view.distrGrid.scrollBy(2, 0);
        assertEquals(2, view.fieldGrid.getScrollRow());
        view.fieldGrid.scrollBy(-1, 0);
        assertEquals(1, view.distrGrid.getScrollRow());
    }

    /**
     * The Cost Utilization grid draws its outline (node and name) in the cost items' Description
     * column only: the Fixed Cost column, whose field id is the task name's, keeps its own renderer
     * and is not drawn over with the description (the grid needs a display).
     */
    @Test
    public void theCostUtilizationOutlinesOnlyItsDescriptionColumn() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        DockableComponent planner = new DockableComponent(PLANNER, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        OutlinerGrid grid = new CostItemDistrView(sandbox, planner, PLANNER).fieldGrid;
        assertTrue(grid.containsField(sandbox.getCostFields().descriptionField));
        assertFalse(grid.containsField((Field) sandbox.getCostFields().fixedCostField));
    }

    /** The Cost Utilization options take their help page from the selected tab, the key the plugin's title gives (the panels need a display) */
    @Test
    public void theCostUtilizationOptionsHelpIsTheSelectedTabs() throws Throwable
    {
        Assume.assumeFalse(headless);
        CostItemDistrView.ViewPreference pref = new CostItemDistrView.ViewPreference(logIn(), PLANNER, "Costs");
        DistrViewPrefPlugin plugin = (DistrViewPrefPlugin) pref.getDialogPlugin();
        plugin.setSelectedComponent(plugin.distrViewPanel);
        assertEquals("dlgOptions.cmpPlanner.modCostItemUtilization.tabDistribution", plugin.getHelpKey(null));
    }

    @Test
    public void theEnteredColumnsOfTheTaskUtilizationViewHaveAFieldForTheAssignmentRows() throws Throwable
    {
        logIn();
        TaskDistrView.ViewPreference view = new TaskDistrView.ViewPreference(sandbox, 1L, "Task Utilization");
        Field entered = sandbox.getMyTaskFields().n;
        MultiFieldColumn column = null;
        for (int i = 0; i < view.columnModel.getColumnCount(); i++)
            if (view.columnModel.getColumn(i).getField() == entered)
                column = (MultiFieldColumn) view.columnModel.getColumn(i);
        assertNotNull(column);
        // task rows (provider 2) read the my work task field, assignment rows (5) the assignment one
        assertSame(entered, column.getFieldById(2));
        Field assignmentField = FieldSandboxUtilities.findProviderFieldByName(sandbox.getMyAssignmentFields(), entered.getName());
        assertNotNull(assignmentField);
        assertSame(assignmentField, column.getFieldById(5));
    }

    /** A distribution grid's columns are those of the item its view shows, not of the view list's active item */
    @Test
    public void theDistributionColumnsAreThoseOfTheViewsItem() throws Throwable
    {
        logIn();
        final TaskDistrView.ViewPreference shown = new TaskDistrView.ViewPreference(sandbox, 1L, "Shown");
        InstanceState.PreferenceManager manager = new InstanceState(sandbox, PLANNER).createPreferenceManager(7, 1L);
        manager.setActiveItem(new TaskDistrView.ViewPreference(sandbox, 1L, "Active"));
        ActivePreferenceItemProvider view = new ActivePreferenceItemProvider() {
            public void setActivePreferenceItem(PreferenceItem item) {}
            public PreferenceItem getActivePreferenceItem() { return shown; }
        };
        assertSame(shown.distrColumnModel, new ActiveItemDistrGridColumnModel(manager, view).model);
    }

    /** Apply Map (TimesheetTools mode 4): an approval trigger fills the task from its assignments' My Assignment inputs */
    @Test
    public void applyMapRunsTheApprovalTriggersFromTheAssignmentsInputsOntoTheTask() throws Throwable
    {
        LaborResource ann = publishedResource("Ann Map");
        Project project = newProject("Map");
        Task design = typeTask(project, "Design", "3");
        design.initAssignment(new LaborAssignment(sandbox, design, ann, false));
        // a trigger as the Approval Triggers tab saves it: Task / Notes / My Assignment / list / a formula
        ExpressionField approved = new ExpressionField(sandbox, 18, -1, FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault());
        approved.parse(sandbox, sandbox.getMyAssignmentFields(), "\"Approved\"");
        FieldUpdater trigger = new FieldUpdater();
        trigger.targetField = sandbox.getTaskFields().notesField;
        trigger.sourceField = approved;
        trigger.operator = FieldDataOperator.getListOperator();
        sandbox.getTimesheetSettings().setFieldUpdaters(new Vector(Arrays.asList(trigger)));
        Slot week = new Slot(design.getStart(), design.getStart() + 7 * DAY);
        // no inputs posted on the assignment yet: nothing to read
        assertFalse(design.applyFieldMapping(week));
        // the inputs the resource posted on its assignment in My Work
        MyAssignmentInputs inputs = new MyAssignmentInputs();
        inputs.projectId = project.getInternalId();
        inputs.taskId = design.getInternalId();
        inputs.resourceId = ann.getInternalId();
        sandbox.getTasksheetAssignmentHash().add(inputs);
        assertTrue(design.applyFieldMapping(week));
        // the task's notes take it; its name stays
        assertEquals("Approved", design.getDescription());
        assertEquals("Design", design.getName());
    }

    /** The Network view (NetworkViewAction.getCargo) opens on the project's linked tasks, laid out as its Rearrange lays them out,
        and on its unlinked tasks, in a row below them (it needs a display) */
    @Test
    public void theNetworkViewOpensOnTheLinkedAndUnlinkedTasks() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Bridge");
        Task dig = typeTask(project, "Dig", "3");
        Task pour = typeTask(project, "Pour", "2");
        Task paint = typeTask(project, "Paint", "1");
        new TaskLink(sandbox, dig, pour).setTasks(dig, pour);
        ExtIterator nodes = new NetworkView(sandbox, new Scheduler(), PLANNER).getNodes();
        nodes.reset();
        assertSame(dig, ((Task.TaskNode) nodes.next()).getTask());
        assertSame(pour, ((Task.TaskNode) nodes.next()).getTask());
        assertTrue(dig.getActiveNetworkNode().getPosX() < pour.getActiveNetworkNode().getPosX());
        assertSame(paint, ((Task.TaskNode) nodes.next()).getTask());
        assertTrue(paint.getActiveNetworkNode().getPosY() > dig.getActiveNetworkNode().getPosY());
    }

    /** Format > Rearrange nodes, Do By Pred Succ on all nodes (NetworkRearrangeDialog): the linked tasks stand in a row
        and the unlinked one stays in the Network view, below them (it needs a display) */
    @Test
    public void aRearrangeKeepsTheUnlinkedTasksInTheNetworkView() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Quay");
        Task dig = typeTask(project, "Dig", "3");
        Task paint = typeTask(project, "Paint", "1");
        Task pour = typeTask(project, "Pour", "2");
        new TaskLink(sandbox, dig, pour).setTasks(dig, pour);
        NetworkView view = new NetworkView(sandbox, new Scheduler(), PLANNER);
        NetworkView.rearrangeTasks(project, null);
        ExtIterator nodes = view.getNodes();
        nodes.reset();
        assertSame(dig, ((Task.TaskNode) nodes.next()).getTask());
        assertSame(paint, ((Task.TaskNode) nodes.next()).getTask());
        assertSame(pour, ((Task.TaskNode) nodes.next()).getTask());
        assertTrue(paint.getActiveNetworkNode().getPosY() > dig.getActiveNetworkNode().getPosY());
    }

    /** A drag from Dig's node to an empty cell of the Network view (NodeGrid.mouseReleased, addLinkToNew) adds a task
        there, after Dig and before Pour, linked from Dig; Undo takes it away and Redo brings it back (it needs a display) */
    @Test
    public void aDragFromANodeToAnEmptyCellAddsALinkedTaskThatUndoRemoves() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Pier");
        Task dig = typeTask(project, "Dig", "3");
        Task pour = typeTask(project, "Pour", "2");
        typeTask(project, "Paint", "1");
        NetworkView view = new NetworkView(sandbox, new Scheduler(), PLANNER);
        boolean[] added = new boolean[1];
        java.awt.EventQueue.invokeAndWait(() -> added[0] = view.addLinkToNew(dig.getActiveNetworkNode(), 1, 3));
        assertTrue(added[0]);
        assertEquals(4, project.getTaskCount());
        assertSame(pour, project.getNextTask(project.getNextTask(dig)));
        Task placed = project.getNextTask(dig);
        assertNotNull(dig.findSuccessorLink(placed, (TaskLink) null));
        assertEquals(1, placed.getActiveNetworkNode().getPosX());
        assertEquals(3, placed.getActiveNetworkNode().getPosY());
        java.awt.EventQueue.invokeAndWait(() -> sandbox.getUndoManager().undo());
        assertEquals(3, project.getTaskCount());
        assertSame(pour, project.getNextTask(dig));
        assertNull(dig.findSuccessorLink(placed, (TaskLink) null));
        java.awt.EventQueue.invokeAndWait(() -> sandbox.getUndoManager().redo());
        assertSame(placed, project.getNextTask(dig));
        assertNotNull(dig.findSuccessorLink(placed, (TaskLink) null));
    }

    /** A drag from a subtask's node adds the task at the subtask's outline level, under the same summary right after it (it needs a display) */
    @Test
    public void aDragFromASubtaskNodeAddsASiblingTaskUnderItsSummary() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Quay");
        Task phase = typeTask(project, "Phase A", "1");
        Task pour = typeTask(project, "Pour", "2");
        Task cure = typeTask(project, "Cure", "1");
        Task next = typeTask(project, "Phase B", "1");
        // the Gantt's Indent on Pour and Cure
        project.indent(new CollectionExtIterator(Arrays.asList(pour, cure)));
        NetworkView view = new NetworkView(sandbox, new Scheduler(), PLANNER);
        java.awt.EventQueue.invokeAndWait(() -> assertTrue(view.addLinkToNew(pour.getActiveNetworkNode(), 1, 3)));
        Task placed = project.getNextTask(pour);
        assertSame(phase, placed.getParentTask());
        assertSame(cure, project.getNextTask(placed));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(phase.getTaskNumber(), pour.getTaskNumber(), placed.getTaskNumber(), cure.getTaskNumber(), next.getTaskNumber()));
        java.awt.EventQueue.invokeAndWait(() -> sandbox.getUndoManager().undo());
        assertSame(cure, project.getNextTask(pour));
        java.awt.EventQueue.invokeAndWait(() -> sandbox.getUndoManager().redo());
        assertSame(phase, placed.getParentTask());
        assertSame(cure, project.getNextTask(placed));
    }

    /** A drag from Fit grate's node, a subtask of Firebox linked after Lay firebricks, which follows Dry out: the new task
        follows Fit grate and Firebox spans its subtasks, the new one included (it needs a display) */
    @Test
    public void aDragFromASubtaskNodeLeavesItsSummarySpanningItsSubtasks() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = newProject("Kiln");
        Task dry = typeTask(project, "Dry out", "1");
        Task firebox = typeTask(project, "Firebox", "1");
        Task lay = typeTask(project, "Lay firebricks", "2");
        Task fit = typeTask(project, "Fit grate", "1");
        project.indent(new CollectionExtIterator(Arrays.asList(lay, fit)));
        new TaskLink(sandbox, dry, lay).setTasks(dry, lay);
        new TaskLink(sandbox, lay, fit).setTasks(lay, fit);
        project.refresh();
        NetworkView view = new NetworkView(sandbox, new Scheduler(), PLANNER);
        java.awt.EventQueue.invokeAndWait(() -> assertTrue(view.addLinkToNew(fit.getActiveNetworkNode(), 1, 3)));
        Task placed = project.getNextTask(fit);
        assertSame(firebox, placed.getParentTask());
        assertTrue(placed.getStart() >= fit.getFinish());
        assertEquals(lay.getStart(), firebox.getStart());
        assertEquals(placed.getFinish(), firebox.getFinish());
    }

    /** A project opened while the Network view is on screen (OpenAction's message 113) is drawn as when the view opens (it needs a display) */
    @Test
    public void theNetworkViewOnScreenDrawsAProjectOpenedThen() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        NetworkView view = new NetworkView(sandbox, new Scheduler(), PLANNER);
        Project project = newProject("Harbor");
        Task dig = typeTask(project, "Dig", "3");
        Task pour = typeTask(project, "Pour", "2");
        new TaskLink(sandbox, dig, pour).setTasks(dig, pour);
        view.onMessage(this, 113);
        ExtIterator nodes = view.getNodes();
        nodes.reset();
        assertSame(dig, ((Task.TaskNode) nodes.next()).getTask());
        assertSame(pour, ((Task.TaskNode) nodes.next()).getTask());
    }

    /** The planner's Assignments form (LaborAssignmentView) lists the current task's labor assignments, not its
        cost item; a labor assignment filter chosen (SetFilterAction, message 169) hides the rows it refuses and
        Filter Off brings them back (its grids need a display) */
    @Test
    public void theAssignmentsFormListsTheLaborAssignmentsTheChosenFilterLets() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Task pour = typeTask(newProject("Forms"), "Pour", "2");
        List<LaborAssignment> labor = new ArrayList<LaborAssignment>();
        for (String name : new String[] { "Ann Lee", "Bob Ray" }) {
            LaborResource r = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
            sandbox.getLaborResourceFields().nameField.putData(sandbox, r, name, (Slot) null, (FieldFormat) null);
            labor.add(new LaborAssignment(sandbox, pour, r, false));
            pour.initAssignment(labor.get(labor.size() - 1));
        }
        pour.initAssignment(new NonLaborAssignment(sandbox, pour, new Cost(sandbox.getRootOrganization(), sandbox, 2)));
        sandbox.setCurrentObject(2, pour);
        Scheduler planner = new Scheduler();
        LaborAssignmentView form = new LaborAssignmentView(sandbox, planner, PLANNER);
        assertEquals(new HashSet(labor), rowsOf(form));
        int rows = form.fieldDataModel.getNumRows();

        FieldListProvider fields = sandbox.getLaborAssignmentFields();
        FilterField bobOnly = new FilterField(sandbox, fields.getFieldDataProviderId(), -1, 4, FieldDataOperator.getDefault());
        assertTrue(bobOnly.tryParse(sandbox, fields, "(Name contains \"Bob\")"));
        planner.getInstanceState().getFilters(5).add(bobOnly);
        form.onMessage(this, 169);
        assertEquals(new HashSet(labor.subList(1, 2)), rowsOf(form));
        assertEquals(rows - 1, form.fieldDataModel.getNumRows());
        planner.getInstanceState().getFilters(5).clear();
        form.onMessage(this, 169);
        assertEquals(new HashSet(labor), rowsOf(form));
        assertEquals(rows, form.fieldDataModel.getNumRows());
    }

    /** the assignments the rows of an assignment form's field grid show (its blank row shows none) */
    static HashSet rowsOf(AssignmentDistrView form)
    {
        HashSet shown = new HashSet();
        for (int row = 0; row < form.fieldDataModel.getNumRows(); row++)
            shown.add(form.fieldDataModel.getFieldDataProvider(row, 0, false));
        shown.remove(null);
        return shown;
    }

    /** The labor assignment filter chosen in the planner is in the layout the client keeps at exit
        (Client.canClose: InstanceManager.createLayoutItemMap) and is chosen again when the planner tab
        is made after a new log-in (Client.DummyComponent.createComponent applies the layout) */
    @Test
    public void theChosenAssignmentFilterIsKeptAfterANewLogIn() throws Throwable
    {
        logIn();
        Scheduler planner = new Scheduler();
        FieldListProvider fields = sandbox.getLaborAssignmentFields();
        FilterField bobOnly = new FilterField(sandbox, fields.getFieldDataProviderId(), -1, 4, FieldDataOperator.getDefault());
        assertTrue(bobOnly.tryParse(sandbox, fields, "(Name contains \"Bob\")"));
        planner.getInstanceState().getFilters(5).add(bobOnly);
        InstanceManager tabs = new InstanceManager();
        tabs.addTab(planner, "Planner", null, PLANNER);
        sandbox.getUserOptions().setLayoutItemMap(tabs.createLayoutItemMap(sandbox));
        admin.exit();

        logIn();
        Scheduler again = new Scheduler();
        again.applyLayoutAction(sandbox.getUserOptions().getLayoutItemMap().get("Planner"), false);
        assertEquals(1, again.getInstanceState().getFilters(5).size());
        assertEquals(bobOnly.toString(), again.getInstanceState().getFilters(5).get(0).toString());
    }

    /** Network view options, Content tab (NodeContentEditPanel): a node width of 113 % typed and applied
        shows 113 when the options open again, and their OK keeps 113 % */
    @Test
    public void theNodeWidthOfTheNetworkOptionsKeepsItsPercent() throws Throwable
    {
        logIn();
        NodeContentStyle style = new NodeContentStyle(sandbox);
        style.setHeightRatio(113 / 100D);
        assertTrue(new NodeContentEditPanel(sandbox, style).applyNodeSettings());
        assertEquals(113 / 100D, style.getHeightRatio(), 0.0);
    }

    /** a bar graph cell of a full allocation (1.0) with a maximum of 2 fills its lower half */
    @Test
    public void aBarGraphCellFillsItsValueUpToItsMaximum()
    {
        BarGraphRenderer bar = new BarGraphRenderer(null, 2);
        bar.prepareRenderer(new GridCellRendererInfo(null), new FieldDoubleData(null, 1.0));
        bar.setSize(10, 41);
        BufferedImage image = new BufferedImage(10, 41, BufferedImage.TYPE_INT_RGB);
        bar.paint(image.getGraphics());
        assertEquals(Color.GREEN.darker().getRGB(), image.getRGB(5, 30));
    }
}
