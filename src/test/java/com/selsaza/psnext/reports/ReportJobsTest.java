package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SavePublishAction;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.servlet.ServletReqProcessor;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import lt.monarch.chart.AxisScale;
import lt.monarch.chart.ChartDataModel3D;
import lt.monarch.chart.ChartDataModelAnnotations;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.chart2D.BubbleSeries;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.LabeledChart;

import com.selsaza.psnext.framework.CombinedBasicProject;
import java.util.Arrays;
import javax.swing.tree.TreePath;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the reports workspace, behind the licence check, the way the workspace joins them:
 * a report made on a data set (ReportPropertiesDlg, Add Text Block, Add Chart Block) saved with
 * "Save All to DB" and found again after a new log-in; a report run on the two projects selected
 * under All Projects (MasterReport.loadForField fills the tree, selectProject the field iterator),
 * its grid rows and chart series.
 */
public class ReportJobsTest {

    static final long DAY = 86400000L;
    /** the planner workspace's instance */
    static final long PLANNER = 4L;

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Throwable {
        admin = LoggedInClient.start("reportjobs");
        logInAgain();
        // a labor resource of the Resources tab, saved
        LaborResource rs = new LaborResource(admin.sandbox.getRootOrganization(), admin.sandbox.getRootJobClassification(), null, admin.sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        admin.sandbox.addResource(rs);
        admin.sandbox.getLaborResourceFields().nameField.putData(admin.sandbox, rs, "Ann Lee", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logInAgain();
        saveProject("Bridge", "Piers", 3 * DAY);
        saveProject("Tunnel", "Bore", 5 * DAY);
        logInAgain();
    }

    /** A client logged in anew (a restarted client), as its frame starts it. */
    static void logInAgain() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        // the main window's workspaces (the planner's save looks its provider up among them)
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        // reads and saves go to the server (Util.initFrame)
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
    }

    /** A project with one task, made and saved as the planner's New, Insert and Save As do. */
    static void saveProject(String name, String taskName, long duration) throws Exception {
        Sandbox sb = admin.sandbox;
        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(PLANNER, project);
        project.setName6(name);
        sb.getUndoManager().beginOperation("Insert_After", 103);
        Task task = new Task(sb, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        task.setName(taskName);
        task.setDuration(duration);
        sb.getUndoManager().endOperation();
        // the Assign dialog's labor assignment of the resource
        LaborResource ann = null;
        for (Object o : sb.getWorkingResources().getAll())
            if ("Lee, Ann".equals(((LaborResource) o).getName()))
                ann = (LaborResource) o;
        task.markModified();
        task.initAssignment(new LaborAssignment(sb, task, ann, false));
        project.updateSchedule();
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, PLANNER));
    }

    /** The projects the tree lists under All Projects, selected as the workspace selects them. */
    static FieldIteratorProvider selectAllProjects(Sandbox sandbox) {
        sandbox.setVersionFilter(511, 0);
        MasterReport.loadForField(sandbox, null);
        FieldIteratorProvider fip = new FieldIteratorProvider(sandbox);
        for (Object o : sandbox.projects)
            if (sandbox.canView((BasicProject) o))
                fip.addProject(((BasicProject) o).getProject(sandbox, true));
        return fip;
    }

    static List<String> gridValues(FieldIteratorProvider fip, Report report) {
        ReportGrid.ReportFieldDataModel model = new ReportGrid.ReportFieldDataModel(fip);
        model.setReport(report);
        model.setExpandAll(true);
        List<String> values = new ArrayList<String>();
        for (int r = 0; r < model.getNumRows(); r++)
            for (int c = 0; c < model.getNumColumns(); c++)
                values.add(String.valueOf(model.getCellValue(r, c)).trim());
        return values;
    }

    @Test
    public void reportOnADataSetIsSavedAndOpensAgain() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        ReportDataset fullProjects = list.getDatasets()[1];

        MasterReport report = new MasterReport("Project list");
        report.markNew();
        report.setDataset(fullProjects);
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 3));
        assertTrue(list.saveAll(sb, 0));

        // the client closes and starts anew
        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport again = null;
        for (MasterReport r : list.getReports())
            if ("Project list".equals(r.getTitleText()))
                again = r;
        assertNotNull("the saved report is in the list", again);
        assertEquals(fullProjects.getName(), again.getDataset().getName());
        assertEquals(2, again.getGenerators(sb).size());
        assertTrue(again.getGenerators(sb).get(0) instanceof Report);
        assertTrue(again.getGenerators(sb).get(1) instanceof ReportGraph);
        // the client reads a report's header again by its id (a refresh, the maintenance view)
        assertEquals("Project list", MasterReportList.selectHeaderById(sb, again.getId()).getTitleText());

        // Save All to DB with the opened report unchanged, then the report locked again for this
        // client (as Report Maintenance locks it), Add Text Block > Projects Tasks, Save All to DB
        assertTrue(list.saveAll(sb, 0));
        assertTrue(again.refreshLock(sb));
        again.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 100)));
        assertTrue(list.saveAll(sb, 0));
        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        assertEquals(3, MasterReportList.selectHeaderById(sb, again.getId()).getGenerators(sb).size());
    }

    /**
     * Report Maintenance > Create Datasets makes a data set for a report made in the session (its
     * fields collected then), Save All to DB stores both; after the client starts anew the report
     * is on that data set again (looked up among the list's data sets, not the predefined alone).
     */
    @Test
    public void aReportIsOnTheDataSetMadeForItAfterARestart() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadWithLock(sb));
        MasterReport report = new MasterReport("Crew on its set");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 3));
        // Create Datasets on all reports collects each report's fields first
        report.collectUsedFields(sb, new MasterReport.ContextProvider());
        list.setDatasets(ReportDataset.assignDatasets(sb, new MasterReport[] { report }, list.getDatasets(),
                list.getDatasetFields(), 10));
        String made = report.getDataset().getName();
        assertTrue(list.saveAll(sb, 0));

        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        MasterReport again = null;
        for (MasterReport r : sb.getReportList().getReports())
            if ("Crew on its set".equals(r.getTitleText()))
                again = r;
        assertNotNull(again.getDataset());
        assertEquals(made, again.getDataset().getName());
    }

    /**
     * Create Datasets on a report with a text column added in Design Mode: the data set keeps the
     * report's data fields only, so the regeneration job, which reads it by field ids, finds each
     * of them again (text cells have no data provider).
     */
    @Test
    public void aDataSetMadeFromAReportWithATextColumnHoldsFieldsThatAreFoundAgain() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReport report = new MasterReport("Crew DS");
        Report grid = new Report(DefaultReports.createReport(sb, 10));
        lastLine(grid.getRootBlock()).insertCell(0, new Cell("Phase A"));
        report.getGenerators(sb).add(grid);
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 3));
        ReportDataset made = new ReportDataset(sb, report);
        made.commit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        made.writeExternal(out);
        out.flush();
        ReportDataset read = new ReportDataset(0, "");
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        read.resolveFields(sb);
        assertFalse(made.fieldSet.isEmpty());
        assertEquals(made.fieldSet.size(), read.fieldSet.size());
    }

    /**
     * Create Datasets on a report with a bubble block on the projects' Duration and Level Priority:
     * the regenerate job's sandbox (DomainConfig.getServerSandboxCopy, as generateDatasets takes it)
     * finds every field of the stored data set again, the Duration formula among them.
     */
    @Test
    public void theRegenerateJobsSandboxFindsTheDataSetsProjectDuration() throws Throwable {
        Sandbox sb = admin.sandbox;
        MasterReport report = new MasterReport("Bubbles DS");
        report.getGenerators(sb).add(bubbleBlockOnProjectFields(sb, 2));
        ReportDataset made = new ReportDataset(sb, report);
        made.commit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        made.writeExternal(out);
        out.flush();
        ReportDataset read = new ReportDataset(0, "");
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        URL url = new URL(admin.url);
        DBReqHeader header = PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext").getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            read.resolveFields(DomainConfig.getServerSandboxCopy(db, header, new SessionData(0L, 1)));
        } finally {
            db.close2();
        }
        assertTrue(made.fieldSet.contains(sb.getSampleProject().getFieldByName("Duration")));
        assertEquals(made.fieldSet.size(), read.fieldSet.size());
    }

    /** Report Maintenance > Data Sets Fields: each data set shows its name and counts, each field column its whole name. */
    @Test
    public void theDataSetsFieldsGridShowsTheDataSetsAndTheirFieldsNames() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.buildTrees();
        assertTrue(admin.sandbox.getReportList().loadCleanCopy(admin.sandbox));
        ReportMaintPanel maint = panel.maintPanel;
        maint.refreshData();
        DatasetFieldUsageGrid grid = (DatasetFieldUsageGrid) maint.grids.getLast();
        grid.refresh();
        assertEquals("Exposed Fields", grid.getDataModel().getCellValue(3, 0).toString());
        for (int c = 0; c < 3; c++)
            assertTrue(grid.getColumnWidth(c) > 10);
        // the rotated header is as high as the first field's name is long
        JLabel name = new JLabel(grid.getDataModel().getColumnHeaderValue(3).toString());
        assertTrue(grid.getRowModel().getRowHeight(-1) >= name.getPreferredSize().width);
    }

    /**
     * A forms tab's grid on the projects' tasks (File > Project Info in the planner): its Duration
     * cells take a value while the planner is the active tab, not while System's forms are.
     */
    @Test
    public void aFormsGridOnTasksIsEditableInThePlanner() throws Exception {
        Sandbox sb = admin.sandbox;
        // the planner tab selected (Client.respondToComponentChange), a new project's task in it
        sb.setActiveTab(PLANNER);
        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(PLANNER, project);
        Task task = new Task(sb, project);
        assertTrue(project.insertBefore(task, project.getAnchorTask()));
        task.initInserted();
        FieldIteratorProvider fip = new FieldIteratorProvider(sb);
        fip.addProject(project);
        // Add Grid, Loop on: Task, column Duration (ReportInputGrid.createInputGrid)
        Task.DurationField duration = sb.getTaskFields().durationField;
        GridBlock block = new GridBlock(0);
        block.setLoopLevel(duration.getProviderId());
        block.columnModel.addColumnWithWidth(duration, 64);
        SimpleFieldInputGridDataModel model = new SimpleFieldInputGridDataModel(fip, block.columnModel, block);
        assertTrue(model.isCellEditable(0, 0));
        assertTrue(model.setCellValue("4", 0, 0));
        assertEquals("4.00Day", String.valueOf(model.getCellValue(0, 0)).trim());
        // System's forms designer shows the grid, not for input
        sb.setActiveTab(256L);
        assertFalse(model.isCellEditable(0, 0));
    }

    /**
     * Setup's canned report dialog, opened in a client that has not shown the Reports tab yet,
     * offers the saved reports in its Report list (Sandbox.getReportLibrary).
     */
    @Test
    public void theCannedReportDialogOffersTheSavedReportsAfterARestart() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Offered");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        assertTrue(list.saveAll(sb, 0));
        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        boolean offered = false;
        for (MasterReport r : admin.sandbox.getReportLibrary().getReports())
            offered |= "Offered".equals(r.getTitleText());
        assertTrue(offered);
    }

    @Test
    public void aReportOnTwoProjectsShowsTheirValues() throws Exception {
        Sandbox sb = admin.sandbox;
        FieldIteratorProvider fip = selectAllProjects(sb);

        // Add Text Block > Add Summary Block > Just Projects
        List<String> values = gridValues(fip, new Report(DefaultReports.createReport(sb, 10)));
        assertTrue(values.toString(), values.contains("Bridge"));
        assertTrue(values.toString(), values.contains("Tunnel"));
        // the projects the report read were loaded with their tasks
        for (Object o : sb.projects)
            assertEquals(1, ((BasicProject) o).getProject(sb, false).getTaskCount());

        // Add Chart Block > Bar > Resource, its scale set to projects in the chart's dialog
        ReportGraph graph = DefaultReports.createGraph(sb, 0, 3);
        graph.setScale(1);
        ArrayList collected = new ArrayList();
        graph.collectReports(fip, collected);
        DataCaptureChart chart = (DataCaptureChart) collected.get(0);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        List<String> categories = new ArrayList<String>();
        for (Object x : series.xValues)
            categories.add(((com.selsaza.psnext.projectplanner.Project) x).getName());
        assertTrue(categories.toString(), categories.contains("Bridge") && categories.contains("Tunnel"));
    }

    /**
     * A project saved in the planner while the Reports tab is open (the save fires 102 on the
     * sandbox's messenger) is listed under All Projects when the tab is shown again (saveState).
     */
    @Test
    public void aProjectSavedInThePlannerIsListedWhenTheTabIsShownAgain() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.saveState();
        assertTrue(panel.isDirty());
        saveProject("Canal", "Dig", 2 * DAY);
        admin.sandbox.getEventManager().fireEvent(null, 102);
        panel.saveState();
        JTree tree = CannedReportTest.findTree(panel, "trProjects");
        assertTrue(listed((DefaultMutableTreeNode) tree.getModel().getRoot(), "Canal"));
    }

    /**
     * A portfolio defined in setup (Name contains "B") lists under Portfolios the projects saved
     * after it whose ProjInPortfolio rows name it, and not the others.
     */
    @Test
    public void thePortfoliosBranchListsEachPortfoliosProjects() throws Exception {
        Sandbox sb = admin.sandbox;
        sb.reloadData(32768L, 32768L, 0, false);
        Portfolio b = new Portfolio(sb);
        b.renameFilter("B projects");
        assertTrue(b.getFilterField().tryParse(sb, sb.getFieldListProvider(), "Name contains \"B\""));
        b.setInternalId(Client.getNewIds(1));
        ((NamedItemList) sb.getPortfolios()).insertSorted(b);
        sb.commitPortfolios(false);
        sb.releasePortfolios(false);
        saveProject("Bay", "Dredge", DAY);
        saveProject("Ford", "Wade", DAY);

        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.saveState();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) CannedReportTest.findTree(panel, "trProjects").getModel().getRoot();
        DefaultMutableTreeNode portfolio = null;
        for (int i = 0; i < root.getChildCount(); i++)
            for (int j = 0; j < root.getChildAt(i).getChildCount(); j++)
                if ("B projects".equals(((DefaultMutableTreeNode) root.getChildAt(i).getChildAt(j)).getUserObject().toString()))
                    portfolio = (DefaultMutableTreeNode) root.getChildAt(i).getChildAt(j);
        assertNotNull(portfolio);
        assertTrue(listed(portfolio, "Bay"));
        assertFalse(listed(portfolio, "Ford"));
    }

    static boolean listed(DefaultMutableTreeNode node, String projectName) {
        if (node.getUserObject() instanceof BasicProject && projectName.equals(((BasicProject) node.getUserObject()).getName()))
            return true;
        for (int i = 0; i < node.getChildCount(); i++)
            if (listed((DefaultMutableTreeNode) node.getChildAt(i), projectName))
                return true;
        return false;
    }

    /**
     * The value axis of a chart of task durations: ReportGraph plots a Duration as getNumericValue
     * in the field's default format and hands that format to the axis (secondaryFieldFormat).
     */
    @Test
    public void theValueAxisOfADurationChartReadsInDays() {
        ChartProvider.ChartParams params = new ChartProvider.ChartParams("Duration", 0);
        params.secondaryFieldFormat = (FieldFormat) new FieldDurationData().getDefaultFormat().clone();
        params.secondaryFieldFormat.reset();
        FieldDurationData twoDays = new FieldDurationData(null, 2 * TimeScale.day.getTickLength(), TimeScale.day);
        assertEquals(2.0, twoDays.getNumericValue(params.secondaryFieldFormat), 1e-9);

        AxisScale scale = new FormattedYAxisMapper(params, 0, 5).getScale();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < scale.getMarkCount(); i++)
            labels.add(scale.getLabelAt(i));
        String unit = TimeScale.day.getUnitLabel();
        assertEquals("0.00" + unit, labels.get(0));
        assertTrue(labels.toString(), labels.contains("2.00" + unit) && labels.contains("5.00" + unit));
    }

    /** Picking one project in the tree after another runs the report on that project alone, once. */
    @Test
    public void aNewTreeSelectionReplacesThePreviousOne() throws Exception {
        Sandbox sb = admin.sandbox;
        FieldIteratorProvider fip = selectAllProjects(sb);
        // the workspace resets its iterator and adds what the tree now has selected
        fip.reset();
        for (Object o : sb.projects)
            if ("Tunnel".equals(((BasicProject) o).getProject(sb, true).getName()))
                fip.addProject(((BasicProject) o).getProject(sb, true));
        List<String> values = gridValues(fip, new Report(DefaultReports.createReport(sb, 10)));
        assertEquals(values.toString(), 1, Collections.frequency(values, "Tunnel"));
        assertFalse(values.toString(), values.contains("Bridge"));
    }

    /**
     * A report on the two projects (Add Summary Block > Just Projects, Add Chart Block > Bar >
     * Project) saved with "Save All to DB" runs again after the client starts anew: its chart
     * keeps its loop over the projects.
     */
    @Test
    public void aSavedReportOnTwoProjectsRunsAgainAfterARestart() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Both projects");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 2));
        assertTrue(list.saveAll(sb, 0));

        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        MasterReport again = null;
        for (MasterReport r : sb.getReportList().getReports())
            if ("Both projects".equals(r.getTitleText()))
                again = r;
        assertNotNull("the saved report is in the list", again);
        FieldIteratorProvider fip = selectAllProjects(sb);
        List<String> values = gridValues(fip, (Report) again.getGenerators(sb).get(0));
        // the header row (the name of the projects' name field) and the projects
        assertTrue(values.toString(), values.contains("Name") && values.contains("Bridge") && values.contains("Tunnel"));
        ArrayList collected = new ArrayList();
        ((ReportGraph) again.getGenerators(sb).get(1)).collectReports(fip, collected);
        DataCaptureChart chart = (DataCaptureChart) collected.get(0);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        List<String> categories = new ArrayList<String>();
        for (Object x : series.xValues)
            categories.add(x.toString());
        assertTrue(categories.toString(), categories.contains("Bridge") && categories.contains("Tunnel"));
    }


    /**
     * System > Canned Reports > New on a saved report, then a Generate Reports job (GenerateCannedDlg:
     * the report ticked) run by the server as its scheduler runs it (ServletJob.doTheWork): the job
     * succeeds and the Reports tab's static report reads the generated data.
     */
    @Test
    public void aGenerateReportsJobStoresTheCannedReportsData() throws Throwable {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Generated");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        assertTrue(list.saveAll(sb, 0));
        CannedReportObject canned = new CannedReportObject("Canned both", 0);
        canned.setDBstate(2);
        canned.favorite = new MasterReport.ExtReportFavorite(report);
        ((MasterReport.ReportFavorite) canned.favorite).valid = true;
        assertTrue(canned.save());

        ServletJobDefinition job = new ServletJobDefinition(new CannedReportObject.ServletRequestParameterProcessor(), "Generate");
        job.parameters = new LinkedNodeList[] { new LinkedNodeList(), new LinkedNodeList() };
        ((List[]) job.parameters)[1].add(canned);
        URL url = new URL(admin.url);
        final DomainConfig dc = PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext");
        BlobOutputStream results = new BlobOutputStream(512);
        new ServletReqProcessor((Object) null) {
            public DomainConfig getMyDomainConfig() {
                return dc;
            }
        }.processReq(job.getParamStream(dc.getDBReqHeader()), results, null);
        ServletJobResults status = new ServletJobResults();
        job.interpretResults(results, status);
        assertEquals(status.plainTextResults, 1, status.status);
        List items = new CannedReportObject.Data().findItemsById(sb, canned.getInternalId());
        assertNotNull(items);
        assertFalse(items.isEmpty());
    }

    /** A matrix block's reference field ([Matrix Ref Project]) iterates the projects the report runs on. */
    @Test
    public void theMatrixReferenceIteratesTheReportsProjects() throws Exception {
        Sandbox sb = admin.sandbox;
        // the workspace hands its field iterator to the sandbox when the Reports tab is shown
        sb.currentFieldIterator = selectAllProjects(sb);
        try {
            ReportMatrix.MatrixRefField ref = new ReportMatrix.MatrixRefField(sb, 1, new ReportMatrix.MatrixFilter(sb));
            List<String> names = new ArrayList<String>();
            for (ExtIterator it = ref.getIterator(sb); it.hasNext();)
                names.add(((Project) it.next()).getName());
            assertTrue(names.toString(), names.contains("Bridge") && names.contains("Tunnel"));
        } finally {
            sb.currentFieldIterator = null;
        }
    }

    /** The block dialog (Edit Block on a project row) starts its group-by and sort formulas from these texts. */
    @Test
    public void theBlockDialogsDefaultFormulasParse() {
        Sandbox sb = admin.sandbox;
        ExpressionField groupBy = new ExpressionField(sb, 1, -96, 2, FieldDataOperator.getParentOperator());
        assertTrue(groupBy.tryParse(sb, sb.getProvider(1), BlockEditPanel.bundle.getString("_Group_By")));
        ExpressionField sortBy = new ExpressionField(sb, 1, -98, 2, FieldDataOperator.getParentOperator());
        assertTrue(sortBy.tryParse(sb, sb.getProvider(1), BlockEditPanel.bundle.getString("_Sort_Formula")));
        // the line dialog (Edit on a data line) offers a formula cell started from this text
        ExpressionField formula = new ExpressionField(sb, 1, -98, 2, FieldDataOperator.getParentOperator());
        assertTrue(formula.tryParse(sb, sb.getProvider(1), ReportEditLineDlg.resourceBundle.getString("DefaultFormulaText1")));
    }

    /**
     * Edit on the header line of a projects block: the line dialog's Source is the field list of the
     * root block's level (99, the globals); the Field list of its "Field Name Header" cell is the
     * list of the field the header names.
     */
    @Test
    public void theHeaderLineAndItsCellHaveFieldLists() {
        Sandbox sb = admin.sandbox;
        Block root = DefaultReports.taskFieldReport(sb);
        Line header = null;
        for (Object child : root.getChildren3())
            if (child instanceof Line && ((Line) child).getCells().get(0) instanceof Cell
                    && ((Cell) ((Line) child).getCells().get(0)).getField() instanceof FieldNameField)
                header = (Line) child;
        assertEquals(99, header.getBlock().getLoopLevel());
        assertTrue(sb.getFieldListProvider(header.getBlock().getLoopLevel()) instanceof Global);
        FieldNameField nameHeader = (FieldNameField) ((Cell) header.getCells().get(0)).getField();
        List<Object> offered = new ArrayList<Object>();
        for (ExtIterator it = sb.getFieldListProvider(nameHeader.field.getProviderId()).getFields(); it.hasNext();)
            offered.add(it.next());
        assertTrue(offered.contains(nameHeader.field));
    }

    @Test
    public void theBarChartOfProjectsShowsEachProject() throws Exception {
        Sandbox sb = admin.sandbox;
        // Add Chart Block > Bar > Project: the tasks' total labor effort, by project
        ReportGraph graph = DefaultReports.createGraph(sb, 0, 2);
        ArrayList collected = new ArrayList();
        graph.collectReports(selectAllProjects(sb), collected);
        DataCaptureChart chart = (DataCaptureChart) collected.get(0);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        List<String> categories = new ArrayList<String>();
        for (Object x : series.xValues)
            // the category label the chart draws (FormattedBarModel.dumpValue of the x value)
            categories.add(x.toString());
        assertTrue(categories.toString(), categories.contains("Bridge") && categories.contains("Tunnel"));
        assertEquals(series.xValues.size(), series.yValues.size());
    }

    /**
     * Entire Organization picked in the Resources tree (processTreeSelection adds it with addObject)
     * is among the providers a resource chart's loop is built from (collectAll, iteratorFor).
     */
    @Test
    public void theOrganizationPickedInTheResourcesTreeIsIterated() {
        Sandbox sb = admin.sandbox;
        FieldIteratorProvider fip = new FieldIteratorProvider(sb);
        fip.addObject(sb.getRootOrganization());
        List<Object> collected = new ArrayList<Object>();
        fip.collectAll(collected);
        assertTrue(collected.toString(), collected.contains(sb.getRootOrganization()));
    }

    /**
     * A resource's bars (Bar > Resource run on Entire Organization) in a client that has not read
     * the projects yet: her assignments are read with the projects they are in, whose tasks come
     * with the project (a task row keeps no object of its own). Ann published, a project assigning
     * the published Ann saved and published, then a new log-in.
     */
    @Test
    public void theAssignmentsOfAPublishedResourceAreReadInANewLogIn() throws Throwable {
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(admin.sandbox.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, admin.sandbox);
        ResourceMgr.publishResources(admin.sandbox, resource(admin.sandbox.getWorkingResources().getAll()));
        logInAgain();
        Sandbox sb = admin.sandbox;
        Project quay = new Project(sb, true, 1);
        quay.getAccess().grantFullAccess();
        quay.initDefaults();
        sb.getOpenProjects().add(quay);
        sb.addProject(PLANNER, quay);
        quay.setName6("Quay");
        Task task = new Task(sb, quay);
        quay.addTask(task);
        task.setName("Cranes");
        task.setDuration(2 * DAY);
        task.markModified();
        task.initAssignment(new LaborAssignment(sb, task, resource(sb.getLaborResources().getAll()), false));
        assertTrue(SaveAction.saveProject(quay, sb.getSession().getProjectMRUList(), false, PLANNER));
        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, quay.getInternalId(), 1));
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));

        logInAgain();
        sb = admin.sandbox;
        List<String> tasks = new ArrayList<String>();
        for (ExtIterator it = ProjectHash.assignmentsBy(sb, new OneObjectExtIterator(resource(sb.getLaborResources().getAll())), sb.laborFinder); it.hasNext();)
            tasks.add(((LaborAssignment) it.next()).getTask().getName());
        assertTrue(tasks.toString(), tasks.contains("Cranes"));
    }

    static LaborResource resource(java.util.Collection all) {
        for (Object o : all)
            if ("Lee, Ann".equals(((LaborResource) o).getName()))
                return (LaborResource) o;
        return null;
    }

    /**
     * Design Mode on a report that an earlier Save All to DB stored and unlocked checks it out, so
     * a column then added to its task line (the block dialog's Add Cell) is saved and shown again
     * after the client starts anew.
     */
    @Test
    public void aColumnAddedInDesignModeIsSavedAndShownAgain() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("With a phase");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 100)));
        assertTrue(list.saveAll(sb, 0));

        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.rebuildCategoryCombo();
        panel.setCurrentReport(report);
        Field field = ReportDisplayPanel.class.getDeclaredField("designModeToggle");
        field.setAccessible(true);
        JToggleButton design = (JToggleButton) field.get(panel);
        design.setSelected(true);
        panel.onDesignToggled(new ActionEvent(design, ActionEvent.ACTION_PERFORMED, ""));
        // the stored report is designed as the copy loaded for this client, which takes its place
        Field current = ReportDisplayPanel.class.getDeclaredField("currentReport");
        current.setAccessible(true);
        MasterReport designed = (MasterReport) current.get(panel);
        lastLine(((Report) designed.getGenerators(sb).get(0)).getRootBlock()).insertCell(0, new Cell("Phase A"));
        assertTrue(list.saveAll(sb, 0));

        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        MasterReport again = null;
        for (MasterReport r : sb.getReportList().getReports())
            if ("With a phase".equals(r.getTitleText()))
                again = r;
        List<String> values = gridValues(selectAllProjects(sb), (Report) again.getGenerators(sb).get(0));
        assertTrue(values.toString(), values.contains("Phase A") && values.contains("Piers"));
    }

    /** The last line of a block's outline (a task block's task line). */
    static Line lastLine(Block block) {
        Line last = null;
        for (Object child : block.getChildren3())
            if (child instanceof Line)
                last = (Line) child;
            else if (child instanceof Block && lastLine((Block) child) != null)
                last = lastLine((Block) child);
        return last;
    }

    /**
     * A project the report read under All Projects opens in the planner (File > Open): the open
     * counts as already open only the projects of the planner's list.
     */
    @Test
    public void aProjectTheReportReadOpensInThePlanner() throws Exception {
        Sandbox sb = admin.sandbox;
        selectAllProjects(sb);
        Project read = null;
        for (Object o : sb.projects)
            if ("Tunnel".equals(((BasicProject) o).getName()))
                read = ((BasicProject) o).getProject(sb, true);
        OpenAction open = new OpenAction(sb, false, PLANNER);
        OpenAction.launch(sb, open, true, read.getVersion(),
                new OneObjectExtIterator(new ProjectOpenSave(2, read.getInternalId(), read.getVersion())));
        Project opened = sb.getProjectManager().getOpenProject(read.getInternalId(), read.getVersion());
        assertTrue(sb.getProjectList().nodes.contains(opened));
    }

    @Test
    public void theProjectsTasksBlockShowsEachProjectsTasks() throws Exception {
        Sandbox sb = admin.sandbox;
        // Add Text Block > Add Normal Block > Projects Tasks
        List<String> values = gridValues(selectAllProjects(sb), new Report(DefaultReports.createReport(sb, 100)));
        assertTrue(values.toString(), values.contains("Bridge") && values.contains("Piers"));
        assertTrue(values.toString(), values.contains("Tunnel") && values.contains("Bore"));
    }

    /** Edit > Add Outline Block: the new outline draws the projects' tasks. */
    @Test
    public void aNewOutlineBlockShowsTheProjectsTasks() throws Exception {
        ReportOutline outline = new ReportOutline(admin.sandbox);
        outline.createPanel2(selectAllProjects(admin.sandbox));
        List<String> names = new ArrayList<String>();
        ExtIterator it = outline.outlineView.items;
        for (it.reset(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Task)
                names.add(((Task) o).getName());
        }
        assertTrue(names.toString(), names.contains("Piers") && names.contains("Bore"));
    }

    /** Edit > Add Matrix Block, based on Task with rows Name and columns Id: a row for each project's task. */
    @Test
    public void aMatrixOnTasksHasARowForEachProjectsTask() throws Exception {
        Sandbox sb = admin.sandbox;
        ReportMatrix matrix = new ReportMatrix(sb);
        ReportMatrix.MatrixParams params = ReportMatrix.getParams(matrix);
        params.setViewDefinitionId(2);
        params.setRowField(0, sb.getTaskFields().nameField);
        params.setColumnField(0, sb.getTaskFields().idField);
        ReportMatrix.ReportMatrixDataModel model = matrix.new ReportMatrixDataModel(selectAllProjects(sb));
        List<String> rows = new ArrayList<String>();
        for (int r = 0; r < model.getNumRows(); r++)
            rows.add(String.valueOf(model.getCellValue(r, 0)).trim());
        assertTrue(rows.toString(), rows.contains("Piers") && rows.contains("Bore"));
    }

    /** The matrix block's grid draws its row header, value and totals columns (default cell widths). */
    @Test
    public void aMatrixOnTasksDrawsItsColumns() throws Exception {
        Sandbox sb = admin.sandbox;
        ReportMatrix matrix = new ReportMatrix(sb);
        ReportMatrix.MatrixParams params = ReportMatrix.getParams(matrix);
        params.setViewDefinitionId(2);
        params.setRowField(0, sb.getTaskFields().nameField);
        params.setColumnField(0, sb.getTaskFields().idField);
        ReportMatrix.MatrixGrid grid = matrix.new MatrixGrid(selectAllProjects(sb), null);
        assertTrue(grid.getColumnCount() > 2);
        for (int c = 0; c < grid.getColumnCount(); c++)
            assertTrue("column " + c, grid.isColumnVisible(c) && grid.getColumnWidth(c) > 0);
    }

    /** Copy and Paste of a matrix block with row, column and grand totals: the copy keeps its grand total. */
    @Test
    public void aCopiedMatrixBlockKeepsItsGrandTotal() throws Exception {
        Sandbox sb = admin.sandbox;
        ReportMatrix matrix = new ReportMatrix(sb);
        ReportMatrix.MatrixParams params = ReportMatrix.getParams(matrix);
        params.setViewDefinitionId(2);
        params.setRowField(0, sb.getTaskFields().nameField);
        params.setColumnField(0, sb.getTaskFields().idField);
        params.setRowTotalName("Total");
        params.setColumnTotalName("Total");
        params.hasTotals = true;
        ReportMatrix copy = (ReportMatrix) matrix.copy();
        ReportMatrix.ReportMatrixDataModel source = matrix.new ReportMatrixDataModel(selectAllProjects(sb));
        ReportMatrix.ReportMatrixDataModel copied = copy.new ReportMatrixDataModel(selectAllProjects(sb));
        // the bottom right cell, where the total row meets the total column, sums every task
        int r = source.getNumRows() - 1, c = source.getNumColumns() - 1;
        assertNotNull(source.getCell(r, c));
        assertNotNull(copied.getCell(r, c));
        assertEquals(source.getCell(r, c).size(), copied.getCell(r, c).size());
    }

    /**
     * Values computed from the tasks' labor assignments: the bar chart of the projects' effort and
     * a block of the projects with their total labor effort.
     */
    @Test
    public void theReportsValuesComeFromTheLaborAssignments() throws Exception {
        Sandbox sb = admin.sandbox;
        // Add Chart Block > Bar > Project: the tasks' total labor effort, by project
        ReportGraph graph = DefaultReports.createGraph(sb, 0, 2);
        ArrayList collected = new ArrayList();
        graph.collectReports(selectAllProjects(sb), collected);
        DataCaptureChart chart = (DataCaptureChart) collected.get(0);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        List<String> names = new ArrayList<String>();
        for (Object x : series.xValues)
            names.add(x.toString());
        double bridgeEffort = ((Number) series.yValues.get(names.indexOf("Bridge"))).doubleValue();
        double tunnelEffort = ((Number) series.yValues.get(names.indexOf("Tunnel"))).doubleValue();
        // the five day task has more effort than the three day one
        assertTrue(series.yValues.toString(), bridgeEffort > 0 && tunnelEffort > bridgeEffort);

        // a block of the projects' names and their total labor effort
        Vector<Cell> cells = new Vector<Cell>();
        cells.add(new Cell(sb.getProjectFields().nameField, false));
        cells.add(new Cell(sb.getProjectFields().totalLaborEffortField, false));
        LinkedNodeList<Object> rows = new LinkedNodeList<Object>();
        rows.addLast2(new Line(cells, 0, null));
        LinkedNodeList<Object> top = new LinkedNodeList<Object>();
        top.addLast2(new Block(rows, 1));
        List<String> values = gridValues(selectAllProjects(sb), new Report(new Block(top, 99)));
        int bridge = values.indexOf("Bridge");
        assertTrue(values.toString(), bridge >= 0 && values.get(bridge + 1).matches("[1-9][0-9.,]*\\D*"));
        int tunnel = values.indexOf("Tunnel");
        assertTrue(values.toString(), tunnel >= 0 && values.get(tunnel + 1).matches("[1-9][0-9.,]*\\D*"));
    }

    /**
     * Add GANTT Block: its dialog's tabs are the view preference plugin on the block's view
     * preference; the Labels tab selects its first filter row as it is built.
     */
    @Test
    public void theGanttBlocksDialogTabsAreBuilt() {
        ReportGantt gantt = new ReportGantt(admin.sandbox);
        TaskGanttView.ViewPreferencePlugin tabs = new TaskGanttView.ViewPreferencePlugin(gantt.viewPreference);
        assertTrue(tabs.getTabCount() > 1);
    }

    /** Edit > Add Bubble Block, Ok: the block's chart (one default style) has a bubble for each project. */
    @Test
    public void aNewBubbleBlockHasABubbleForEachProject() {
        FieldIteratorProvider fip = selectAllProjects(admin.sandbox);
        JChartPanel panel = (JChartPanel) new ReportBubble2D(admin.sandbox).createPanel2(fip);
        int bubbles = 0;
        for (ChartObject o : ((Chart2D) ((LabeledChart) panel.getChart()).getChart()).getObjects())
            if (o instanceof BubbleSeries)
                bubbles += ((BubbleSeries) o).getDataModel().getValueCount();
        assertEquals(fip.getProjects().size(), bubbles);
    }

    /**
     * Add Bubble Block, Data tab: the Table list of the X Value, Y Value and Bubble rows
     * (ReportEditBubbleDlg.SeriesFormatGrid: providers with hasFieldsOfType(4)) offers the project
     * fields, as the chart dialog's list does, and not the reorganizations.
     */
    @Test
    public void theBubbleDialogsTableListOffersTheProjectFields() {
        List<Integer> offered = new ArrayList<Integer>();
        for (ExtIterator it = admin.sandbox.fieldListProviders(); it.hasNext();) {
            FieldListProvider provider = (FieldListProvider) it.next();
            if (provider.hasFieldsOfType(4))
                offered.add(provider.getFieldDataProviderId());
        }
        assertTrue(offered.toString(), offered.contains(1) && !offered.contains(13));
    }

    /**
     * A bubble block with the project's Duration picked for X Value and Bubble and its Level
     * Priority (a whole number) for Y Value: each project's bubble is at its values, and its tip
     * reads the duration in days.
     */
    @Test
    public void aBubbleBlockOnProjectFieldsDrawsEachProjectAtItsValues() throws Exception {
        Sandbox sb = admin.sandbox;
        JChartPanel panel = (JChartPanel) bubbleBlockOnProjectFields(sb, 2).createPanel2(selectAllProjects(sb));
        List<String> points = new ArrayList<String>();
        for (ChartObject o : ((Chart2D) ((LabeledChart) panel.getChart()).getChart()).getObjects())
            if (o instanceof BubbleSeries) {
                BubbleSeries series = (BubbleSeries) o;
                for (int i = 0; i < series.getDataModel().getValueCount(); i++)
                    points.add(((ChartDataModel3D) series.getDataModel()).getXValueAt(i) + ","
                            + ((ChartDataModel3D) series.getDataModel()).getYValueAt(i) + " "
                            + ((ChartDataModelAnnotations) series.getDataModel()).getDescriptionAt(i).replace('\n', ' '));
            }
        // Bridge's and Tunnel's tasks last 3 and 5 times 24 hours: 9 and 15 days of 8 hours
        String day = TimeScale.day.getUnitLabel();
        assertTrue(points.toString(), points.contains("9.0,0.0 Bridge Duration: 9.00" + day + " Level Priority: 0 Duration: 9.00" + day)
                && points.contains("15.0,0.0 Tunnel Duration: 15.00" + day + " Level Priority: 0 Duration: 15.00" + day));
    }

    /**
     * A bubble block with Duration picked for X Value and Bubble and Level Priority for Y Value,
     * its style (Style tab) of the given size: below 3 bubbles, from 3 on markers.
     */
    static ReportBubble2D bubbleBlockOnProjectFields(Sandbox sb, int style) throws Exception {
        com.selsaza.psnext.fieldengine.Field duration = sb.getSampleProject().getFieldByName("Duration");
        ReportBubble2D block = new ReportBubble2D(sb);
        Field paramsField = ReportBubble2D.class.getDeclaredField("params");
        paramsField.setAccessible(true);
        ReportBubble2D.ChartParams params = (ReportBubble2D.ChartParams) paramsField.get(block);
        // the Data tab's rows as the dialog sets them (its own field names as labels)
        params.getSeries(0).field = duration;
        params.getSeries(1).field = sb.getSampleProject().levelPriorityField;
        params.getSeries(2).field = duration;
        for (int i = 0; i < 3; i++)
            params.getSeries(i).label = null;
        params.getBubbleStyle(0).size = style;
        return block;
    }

    /**
     * That block with the project's Name (a text field) picked for X Value instead: the chart
     * draws a label axis of the projects' names, each project's bubble at its own name.
     */
    @Test
    public void aBubbleBlockOnAProjectsNameDrawsALabelAxisOfTheNames() throws Exception {
        Sandbox sb = admin.sandbox;
        ReportBubble2D block = bubbleBlockOnProjectFields(sb, 2);
        Field paramsField = ReportBubble2D.class.getDeclaredField("params");
        paramsField.setAccessible(true);
        ReportBubble2D.ChartParams params = (ReportBubble2D.ChartParams) paramsField.get(block);
        params.getSeries(0).field = sb.getSampleProject().getFieldByName("Name");
        JChartPanel panel = (JChartPanel) block.createPanel2(selectAllProjects(sb));
        List<String> points = new ArrayList<String>();
        for (ChartObject o : ((Chart2D) ((LabeledChart) panel.getChart()).getChart()).getObjects())
            if (o instanceof BubbleSeries) {
                ChartDataModel3D model = (ChartDataModel3D) ((BubbleSeries) o).getDataModel();
                for (int i = 0; i < model.getValueCount(); i++)
                    points.add(model.getXValueAt(i) + " " + ((ChartDataModelAnnotations) model).getDescriptionAt(i).split("\n")[0]);
            }
        assertTrue(points.toString(), points.contains("Bridge Bridge") && points.contains("Tunnel Tunnel"));
    }

    /**
     * That block drawn on All Projects, with bubbles and with diamond markers: the label at each
     * point (its entity's short description, which the label marker writes) is the project's
     * name, not the style's, and the point's tip shows its lines one under another.
     */
    @Test
    public void eachBubbleIsLabelledWithItsProject() throws Exception {
        for (int style = 2; style <= 3; style++) {
            JChartPanel panel = (JChartPanel) bubbleBlockOnProjectFields(admin.sandbox, style).createPanel2(selectAllProjects(admin.sandbox));
            new JPanel(new BorderLayout()).add(panel); // the report's panel holds it
            panel.setSize(600, 400);
            panel.printAll(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
            Set<String> labels = new TreeSet<String>();
            Point bridge = null;
            for (int x = 0; x < 600; x += 2)
                for (int y = 0; y < 400; y += 2) {
                    ChartEntity e = panel.getHotSpotMap().findEntityAt(new Point(x, y));
                    if (e != null) {
                        labels.add(e.getShortDescription());
                        if (bridge == null && e.getDescription().startsWith("Bridge\n"))
                            bridge = new Point(x, y);
                    }
                }
            assertTrue(style + " " + labels, labels.contains("Bridge") && labels.contains("Tunnel"));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, bridge.x, bridge.y, 0, false));
            assertTrue(panel.getToolTipText(), panel.getToolTipText().startsWith("<html>Bridge<br>Duration: "));
        }
    }

    /**
     * A bubble block run on All Projects, then a matrix on the same selection (the workspace's one
     * field iterator): the matrix goes through every project, not the last one the bubbles went
     * through.
     */
    @Test
    public void aMatrixAfterABubbleBlockGoesThroughEveryProject() {
        Sandbox sb = admin.sandbox;
        FieldIteratorProvider fip = selectAllProjects(sb);
        new ReportBubble2D(sb).createPanel2(fip);
        // the matrix dialog's "Generate Matrix based on: Project"
        ReportMatrix.MatrixParams params = ReportMatrix.getParams(new ReportMatrix(sb));
        params.setViewDefinitionId(1);
        int projects = 0;
        for (ExtIterator it = fip.blockIterator(params); it.hasNext(); it.next())
            projects++;
        assertEquals(fip.getProjects().size(), projects);
    }

    /**
     * All Projects picked in the tree, then Refresh (View > Refresh): the report is shown again
     * over every project, not over none (the panel's "tempSave" favorite puts its projects back).
     */
    @Test
    public void refreshOnAllProjectsKeepsEveryProject() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.saveState();
        JTree tree = CannedReportTest.findTree(panel, "trProjects");
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode all = (DefaultMutableTreeNode) root.getChildAt(root.getChildCount() - 1);
        tree.setSelectionPath(new TreePath(all.getPath()));
        Set<Project> picked = new HashSet<Project>(panel.fieldIterator.getProjects());
        assertTrue(picked.toString(), picked.size() >= 2);
        panel.reload(null);
        assertEquals(picked, new HashSet<Project>(panel.fieldIterator.getProjects()));
    }

    /**
     * All Projects picked in the tree, then the toolbar's Prj Version combo set to Version 1
     * (onVersionSelected): the report is shown again over every project of that version; and set
     * to Version 2, which has no projects, and back to All: again over every project.
     */
    @Test
    public void versionChangeOnAllProjectsKeepsEveryProject() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.saveState();
        JTree tree = CannedReportTest.findTree(panel, "trProjects");
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(root.getChildCount() - 1)).getPath()));
        javax.swing.ComboBoxModel versions = ReportDisplayPanel.createVersionModel();
        int versionOne = 0, versionTwo = 0;
        for (int i = 0; i < versions.getSize(); i++)
            if ("Version 1".equals(versions.getElementAt(i).toString()))
                versionOne = ((Project.ProjectVersion) versions.getElementAt(i)).getMask();
            else if ("Version 2".equals(versions.getElementAt(i).toString()))
                versionTwo = ((Project.ProjectVersion) versions.getElementAt(i)).getMask();
        for (int version : new int[] {versionOne, versionTwo, ((Project.ProjectVersion) versions.getElementAt(0)).getMask()}) {
            panel.applyVersion(version, admin.sandbox.getSortOption());
            root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            DefaultMutableTreeNode all = (DefaultMutableTreeNode) root.getChildAt(root.getChildCount() - 1);
            Set<Project> listed = new HashSet<Project>();
            for (int i = 0; i < all.getChildCount(); i++)
                listed.add(((BasicProject) ((DefaultMutableTreeNode) all.getChildAt(i)).getUserObject()).getProject(admin.sandbox, true));
            assertTrue(version + " " + listed, version == versionTwo ? listed.isEmpty() : listed.size() >= 2);
            assertEquals(listed, new HashSet<Project>(panel.fieldIterator.getProjects()));
        }
    }

    /**
     * Edit Block on a report's matrix (the totals renamed, as the matrix dialog's apply records it),
     * then Edit > Undo and Redo on the report: the names go back and forth and the matrix still
     * draws its cells.
     */
    @Test
    public void undoAndRedoOfAMatrixEditInAReport() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReport report = new MasterReport("Pier Blocks");
        ReportMatrix matrix = new ReportMatrix(sb);
        report.addGenerator(matrix);
        ReportMatrix.MatrixParams params = ReportMatrix.getParams(matrix);
        String totals = params.getRowTotalName();
        ExtUndoManager undo = report.getUndoManager();
        undo.startUndo("Edit_Matrix_Block");
        params.saveUndoState();
        params.copyFrom(new ReportMatrix.MatrixParams(params));
        params.setRowTotalName("Pier Sum");
        undo.endUndo();

        undo.undo();
        assertEquals(totals, params.getRowTotalName());
        ReportMatrix.ReportMatrixDataModel model = matrix.new ReportMatrixDataModel(selectAllProjects(sb));
        assertNotNull(model.getCellValue(1, 1));
        undo.redo();
        assertEquals("Pier Sum", params.getRowTotalName());
        model = matrix.new ReportMatrixDataModel(selectAllProjects(sb));
        assertNotNull(model.getCellValue(1, 1));
    }

    /**
     * A canned report defined on two saved projects (setup's Canned Reports: the report and its
     * projects), generated by the server's Generate Reports job, then opened from Static Reports:
     * its grid shows both projects.
     */
    @Test
    public void aStaticReportShowsItsProjectsAfterGeneration() throws Throwable {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Static projects");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        assertTrue(list.saveAll(sb, 0));
        CannedReportObject canned = new CannedReportObject("Canned projects", 0);
        canned.setDBstate(2);
        canned.favorite = new MasterReport.ExtReportFavorite(report);
        LinkedNodeList projects = new LinkedNodeList();
        sb.setVersionFilter(511, 0);
        MasterReport.loadForField(sb, null);
        for (Object o : sb.projects)
            projects.add(o);
        canned.favorite.addItems(projects.iterator());
        ((MasterReport.ReportFavorite) canned.favorite).valid = true;
        assertTrue(canned.save());

        ServletJobDefinition job = new ServletJobDefinition(new CannedReportObject.ServletRequestParameterProcessor(), "Generate");
        job.parameters = new LinkedNodeList[] { new LinkedNodeList(), new LinkedNodeList() };
        ((List[]) job.parameters)[1].add(canned);
        URL url = new URL(admin.url);
        final DomainConfig dc = PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext");
        BlobOutputStream results = new BlobOutputStream(512);
        new ServletReqProcessor((Object) null) {
            public DomainConfig getMyDomainConfig() {
                return dc;
            }
        }.processReq(job.getParamStream(dc.getDBReqHeader()), results, null);
        ServletJobResults status = new ServletJobResults();
        job.interpretResults(results, status);
        assertEquals(status.plainTextResults, 1, status.status);

        // what ReportPanel.loadReports hands each part's buildPanel: the report, then the grid's state
        List items = new ArrayList(new CannedReportObject.Data().findItemsById(sb, canned.getInternalId()));
        assertTrue(items.remove(0) instanceof MasterReport);
        ReportGrid.ReportFieldDataModel model = new ReportGrid.ReportFieldDataModel(new FieldIteratorProvider(sb), items, (Report) report.getGenerators(sb).get(0));
        List<String> values = new ArrayList<String>();
        for (int r = 0; r < model.getNumRows(); r++)
            for (int c = 0; c < model.getNumColumns(); c++)
                values.add(String.valueOf(model.getCellValue(r, c)).trim());
        assertTrue(values.toString(), values.contains("Bridge") && values.contains("Tunnel"));
    }

    /**
     * The chart dialog's Table list (ReportEditGraphDlg: providers with hasFlag(4)) offers the
     * task fields, as the line dialog's list (supportsField(4)) does, and not the reorganizations.
     */
    @Test
    public void theChartsTableListOffersTheTaskFields() {
        List<Integer> offered = new ArrayList<Integer>();
        for (ExtIterator it = admin.sandbox.getProviders(); it.hasNext();) {
            FieldListProvider provider = (FieldListProvider) it.next();
            if (provider.hasFlag(4))
                offered.add(provider.getFieldDataProviderId());
        }
        assertTrue(offered.toString(), offered.contains(2) && !offered.contains(13));
    }

    /**
     * A canned report with a Bar > Resource chart on Entire Organization, generated by the server's
     * Generate Reports job and opened from Static Reports: the server reads the domain's published
     * resources, so the chart has a bar for Ann, and the bars are stored with the report.
     */
    @Test
    public void aStaticResourceChartHasTheResourcesBars() throws Throwable {
        Sandbox sb = admin.sandbox;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(sb.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        ResourceMgr.publishResources(sb, resource(sb.getWorkingResources().getAll()));
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Static crew");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 3));
        assertTrue(list.saveAll(sb, 0));
        CannedReportObject canned = new CannedReportObject("Canned crew", 0);
        canned.setDBstate(2);
        canned.favorite = new MasterReport.ExtReportFavorite(report);
        canned.favorite.addItems(new OneObjectExtIterator(sb.getRootOrganization()));
        ((MasterReport.ReportFavorite) canned.favorite).valid = true;
        assertTrue(canned.save());

        ServletJobDefinition job = new ServletJobDefinition(new CannedReportObject.ServletRequestParameterProcessor(), "Generate");
        job.parameters = new LinkedNodeList[] { new LinkedNodeList(), new LinkedNodeList() };
        ((List[]) job.parameters)[1].add(canned);
        URL url = new URL(admin.url);
        final DomainConfig dc = PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext");
        BlobOutputStream results = new BlobOutputStream(512);
        new ServletReqProcessor((Object) null) {
            public DomainConfig getMyDomainConfig() {
                return dc;
            }
        }.processReq(job.getParamStream(dc.getDBReqHeader()), results, null);
        ServletJobResults status = new ServletJobResults();
        job.interpretResults(results, status);
        assertEquals(status.plainTextResults, 1, status.status);

        List items = new ArrayList(new CannedReportObject.Data().findItemsById(sb, canned.getInternalId()));
        DataCaptureChart chart = (DataCaptureChart) items.get(1);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        assertTrue(series.xValues.toString(), series.xValues.toString().contains("Lee, Ann"));
    }

    /**
     * File > Print Preview on a report: its pages stand in place of the main panel
     * (Client.showPreview) and the preview's Close puts the main panel back (hidePreview).
     */
    @Test
    public void printPreviewStandsInPlaceOfTheMainPanelUntilItsCloseIsPressed() throws Exception {
        Field main = Client.class.getDeclaredField("mainPanel");
        main.setAccessible(true);
        JPanel mainPanel = new JPanel(new CardLayout());
        JPanel tabs = new JPanel();
        mainPanel.add(tabs, "main");
        main.set(Client.getClient(), mainPanel);
        JPanel report = new JPanel();
        report.setSize(300, 200);
        PagePrinter.showPreview(null, new PagePrinter.SimplePageIteratorProvider(report, "Crew Load"), false);
        Component preview = Client.getClient().previewComponent;
        assertTrue(preview instanceof PagePrinter.PreviewPanel && preview.isVisible() && !tabs.isVisible());
        JToolBar bar = (JToolBar) ((BorderLayout) ((JPanel) preview).getLayout()).getLayoutComponent(BorderLayout.NORTH);
        ((AbstractButton) bar.getComponent(0)).doClick();
        assertTrue(tabs.isVisible());
        assertFalse(preview.getParent() == mainPanel);
    }

    /**
     * Bar > Resource (the projects' Total Labor Effort, summed) saved with Save All to DB and run
     * after the client starts anew: the series reads back the operator it was stored with, so
     * Ann's bar still sums both of her projects (a parent operator took the first one alone).
     */
    @Test
    public void aSavedResourceChartSumsTheResourcesProjectsAfterARestart() throws Throwable {
        Sandbox sb = admin.sandbox;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(sb.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        ResourceMgr.publishResources(sb, resource(sb.getWorkingResources().getAll()));
        logInAgain();
        sb = admin.sandbox;
        for (int k = 0; k < 2; k++) {
            Project project = new Project(sb, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sb.getOpenProjects().add(project);
            sb.addProject(PLANNER, project);
            project.setName6("Pier " + k);
            Task task = new Task(sb, project);
            project.addTask(task);
            task.setName("Pile " + k);
            task.setDuration((k + 2) * DAY);
            task.markModified();
            task.initAssignment(new LaborAssignment(sb, task, resource(sb.getLaborResources().getAll()), false));
            assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, PLANNER));
        }
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport report = new MasterReport("Crew load");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(DefaultReports.createGraph(sb, 0, 3));
        assertTrue(list.saveAll(sb, 0));

        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        MasterReport again = null;
        for (MasterReport r : sb.getReportList().getReports())
            if ("Crew load".equals(r.getTitleText()))
                again = r;
        double saved = annsBar(sb, (ReportGraph) again.getGenerators(sb).get(0), 511);
        double fresh = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 511);
        assertTrue(fresh > 0);
        assertEquals(fresh, saved, 1e-9);
    }

    /**
     * Bar > Resource with the published version (mask 1, version 0) picked counts the published copy
     * of a published project alone, as Version 1 its working copy alone: the assignments read and
     * iterated are those of the versions picked (Sandbox.getLoadMode is the version filter's mask).
     */
    @Test
    public void aResourceChartCountsTheVersionsPickedOnly() throws Throwable {
        Sandbox sb = admin.sandbox;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(sb.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        ResourceMgr.publishResources(sb, resource(sb.getWorkingResources().getAll()));
        logInAgain();
        sb = admin.sandbox;
        Project dock = new Project(sb, true, 1);
        dock.getAccess().grantFullAccess();
        dock.initDefaults();
        sb.getOpenProjects().add(dock);
        sb.addProject(PLANNER, dock);
        dock.setName6("Dock");
        Task task = new Task(sb, dock);
        dock.addTask(task);
        task.setName("Gates");
        task.setDuration(4 * DAY);
        task.markModified();
        task.initAssignment(new LaborAssignment(sb, task, resource(sb.getLaborResources().getAll()), false));
        assertTrue(SaveAction.saveProject(dock, sb.getSession().getProjectMRUList(), false, PLANNER));
        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, dock.getInternalId(), 1));
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));

        logInAgain();
        sb = admin.sandbox;
        double published = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 1);
        double working = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 2);
        assertTrue(published > 0);
        assertEquals(annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 511), working + published, 1e-9);
    }

    /**
     * The Prj Version combo names its entries by the versions they pick: a project saved and never
     * published (a save writes version 1, a publish version 0) adds to Ann's bar under "Version 1",
     * not under "Published Version".
     */
    @Test
    public void aSavedProjectCountsUnderVersionOneNotUnderThePublishedVersion() throws Throwable {
        Sandbox sb = admin.sandbox;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(sb.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        ResourceMgr.publishResources(sb, resource(sb.getWorkingResources().getAll()));
        logInAgain();
        javax.swing.ComboBoxModel versions = ReportDisplayPanel.createVersionModel();
        int publishedMask = 0, versionOneMask = 0;
        for (int i = 0; i < versions.getSize(); i++) {
            Project.ProjectVersion v = (Project.ProjectVersion) versions.getElementAt(i);
            if ("Published Version".equals(v.toString()))
                publishedMask = v.getMask();
            if ("Version 1".equals(v.toString()))
                versionOneMask = v.getMask();
        }
        double publishedBefore = annsBar(admin.sandbox, DefaultReports.createGraph(admin.sandbox, 0, 3), publishedMask);
        double versionOneBefore = annsBar(admin.sandbox, DefaultReports.createGraph(admin.sandbox, 0, 3), versionOneMask);
        logInAgain();
        sb = admin.sandbox;
        Project wharf = new Project(sb, true, 1);
        wharf.getAccess().grantFullAccess();
        wharf.initDefaults();
        sb.getOpenProjects().add(wharf);
        sb.addProject(PLANNER, wharf);
        wharf.setName6("Wharf");
        Task task = new Task(sb, wharf);
        wharf.addTask(task);
        task.setName("Wall");
        task.setDuration(2 * DAY);
        task.markModified();
        task.initAssignment(new LaborAssignment(sb, task, resource(sb.getLaborResources().getAll()), false));
        assertTrue(SaveAction.saveProject(wharf, sb.getSession().getProjectMRUList(), false, PLANNER));

        logInAgain();
        sb = admin.sandbox;
        assertEquals(publishedBefore, annsBar(sb, DefaultReports.createGraph(sb, 0, 3), publishedMask), 1e-9);
        assertTrue(annsBar(sb, DefaultReports.createGraph(sb, 0, 3), versionOneMask) > versionOneBefore);
    }

    /**
     * A project published in the session that ran the chart before adds to Ann's published bar in
     * that session, and its working copy still counts under Version 1 (the resource's assignments
     * read before the publish are read anew); so does one saved and published by Save And Publish.
     */
    @Test
    public void aPublishInTheSessionIsSeenByTheChartOfThatSession() throws Throwable {
        Sandbox sb = admin.sandbox;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(resource(sb.getWorkingResources().getAll()).getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        ResourceMgr.publishResources(sb, resource(sb.getWorkingResources().getAll()));
        logInAgain();
        sb = admin.sandbox;
        Project jetty = savedOnAnn(sb, "Jetty", 3);
        double before = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 1);
        double working = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 2);
        PublishAction publish = new PublishAction(sb);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, jetty.getInternalId(), 1));
        assertEquals("", publish.getCommand().execute(sb, publish, selected, selected));
        assertTrue(annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 1) > before);
        assertEquals(working, annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 2), 1e-9);
        // File > Save And Publish of a saved project with a task on Ann is seen the same way
        double published = annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 1);
        SavePublishAction.publishProject(sb, new SavePublishAction(sb, PLANNER), PLANNER, savedOnAnn(sb, "Kiln", 2));
        assertTrue(annsBar(sb, DefaultReports.createGraph(sb, 0, 3), 1) > published);
    }

    /** A planner project of that name saved with one task of that many days on Ann. */
    static Project savedOnAnn(Sandbox sb, String name, int days) {
        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(PLANNER, project);
        project.setName6(name);
        Task task = new Task(sb, project);
        project.addTask(task);
        task.setName("Piles");
        task.setDuration(days * DAY);
        task.markModified();
        task.initAssignment(new LaborAssignment(sb, task, resource(sb.getLaborResources().getAll()), false));
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, PLANNER));
        return project;
    }

    /** Ann's bar in a Bar > Resource chart run on Entire Organization (the Resources tree) on the versions of the mask. */
    static double annsBar(Sandbox sb, ReportGraph graph, int versionMask) {
        FieldIteratorProvider fip = new FieldIteratorProvider(sb);
        sb.setVersionFilter(versionMask, 0);
        MasterReport.loadForField(sb, null);
        fip.addObject(sb.getRootOrganization());
        ArrayList collected = new ArrayList();
        graph.collectReports(fip, collected);
        DataCaptureChart chart = (DataCaptureChart) collected.get(0);
        DataCaptureChart.Vector2D series = (DataCaptureChart.Vector2D) ((ChartProvider.SeriesParams) chart.series.get(0)).userData;
        for (int i = 0; i < series.xValues.size(); i++)
            if ("Lee, Ann".equals(String.valueOf(series.xValues.get(i))))
                return ((Number) series.yValues.get(i)).doubleValue();
        return 0;
    }

    /**
     * Report Maintenance > Reports Categories on two reports stored and read again by a new
     * log-in (not locked by this client): Move Up locks the moved report and puts it first, Save
     * All to DB stores the order, which the client started anew shows.
     */
    @Test
    public void aStoredReportMovedUpKeepsItsPlaceAfterARestart() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadWithLock(sb));
        for (String name : new String[] { "Aft", "Bow" }) {
            MasterReport report = new MasterReport(name);
            report.markNew();
            list.getReports().add(report);
            report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        }
        assertTrue(list.saveAll(sb, 0));
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadWithLock(sb));
        ReportMaintPanel maint = new ReportDisplayPanel().maintPanel;
        maint.refreshData();
        ReportCategoryGrid grid = (ReportCategoryGrid) maint.getCurrentGrid();
        grid.selectRows(new int[] { Arrays.asList(maint.reports).indexOf(report(maint.reports, "Bow")) });
        maint.actions[2].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(sb.getReportList().saveAll(sb, 0));

        Util.setClientMode(false);
        admin.exit();
        logInAgain();
        sb = admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        List<String> order = new ArrayList<String>();
        for (MasterReport r : sb.getReportList().getReports())
            if ("Aft".equals(r.getTitleText()) || "Bow".equals(r.getTitleText()))
                order.add(r.getTitleText());
        assertEquals("[Bow, Aft]", order.toString());
    }

    static MasterReport report(MasterReport[] reports, String title) {
        for (MasterReport r : reports)
            if (title.equals(r.getTitleText()))
                return r;
        return null;
    }

    /**
     * Report Maintenance reads the report list anew (locked) after the tab read it: each report
     * is counted by the data set of the list read anew (validateAll adds it to its data set).
     */
    @Test
    public void aDataSetReadAnewForReportMaintenanceCountsItsReport() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadWithLock(sb));
        MasterReport report = new MasterReport("Counted by its set");
        report.markNew();
        list.getReports().add(report);
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        report.collectUsedFields(sb, new MasterReport.ContextProvider());
        list.setDatasets(ReportDataset.assignDatasets(sb, new MasterReport[] { report }, list.getDatasets(),
                list.getDatasetFields(), 20));
        assertTrue(list.saveAll(sb, 0));
        logInAgain();
        sb = admin.sandbox;
        list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        assertTrue(list.reloadAll(sb));
        MasterReport again = null;
        for (MasterReport r : list.getReports())
            if ("Counted by its set".equals(r.getTitleText()))
                again = r;
        assertTrue(Arrays.asList(list.getDatasets()).contains(again.getDataset()));
        assertEquals(1, again.getDataset().getReportCount());
    }

    /**
     * Create Datasets on a report with a Network Block (its node shapes' filter, "No Filter", is
     * made in the report): the data set keeps project fields only, which the regeneration job
     * reads by field id and finds again.
     */
    @Test
    public void aDataSetMadeFromAReportWithANetworkBlockHoldsFieldsThatAreFoundAgain() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReport report = new MasterReport("Network DS");
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 100)));
        report.getGenerators(sb).add(new ReportNetwork(sb));
        ReportDataset made = new ReportDataset(sb, report);
        made.commit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        made.writeExternal(out);
        out.flush();
        ReportDataset read = new ReportDataset(0, "");
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        read.resolveFields(sb);
        assertFalse(made.fieldSet.isEmpty());
        assertEquals(made.fieldSet, read.fieldSet);
    }

    /**
     * Create Datasets' new data set, saved, takes its id from the domain's ids as reports and
     * categories do, so the data set a later client makes never has the id of one made before
     * (the regeneration job writes a project's rows under the data set ids).
     */
    @Test
    public void aDataSetMadeTakesAnIdOfTheDomain() throws Exception {
        Sandbox sb = admin.sandbox;
        MasterReport report = new MasterReport("Id DS");
        report.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 10)));
        ReportDataset made = new ReportDataset(sb, report);
        long before = Client.newInternalId();
        made.commit();
        long after = Client.newInternalId();
        assertTrue(made.getId() + " between " + before + " and " + after, before < made.getId() && made.getId() < after);
    }

    /**
     * A project picked under All Projects (the tree lists its stored summary, a
     * CombinedBasicProject) is the one a report's projects block runs on.
     */
    @Test
    public void aReportRunsOnAProjectPickedUnderAllProjects() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.saveState();
        JTree tree = CannedReportTest.findTree(panel, "trProjects");
        DefaultMutableTreeNode bridge = node((DefaultMutableTreeNode) tree.getModel().getRoot(), "Bridge");
        assertTrue(bridge.getUserObject() instanceof CombinedBasicProject);
        tree.setSelectionPath(new TreePath(bridge.getPath()));
        // the projects a block of the report walks (ReportMatrix's getSlot, a grid's rows)
        List<String> names = new ArrayList<String>();
        ExtIterator projects = panel.fieldIterator.getIterator();
        for (projects.reset(); projects.hasNext();)
            names.add(((Project) projects.next()).getName());
        assertEquals("[Bridge]", names.toString());
    }

    static DefaultMutableTreeNode node(DefaultMutableTreeNode node, String projectName) {
        if (node.getUserObject() instanceof BasicProject && projectName.equals(((BasicProject) node.getUserObject()).getName()))
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode found = node((DefaultMutableTreeNode) node.getChildAt(i), projectName);
            if (found != null)
                return found;
        }
        return null;
    }
}
