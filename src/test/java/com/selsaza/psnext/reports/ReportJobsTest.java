package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Util;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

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

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("reportjobs");
        // as the client's frame starts it (Util.initFrame): reads and saves go to the server
        Util.setClientMode(true);
        URL u = new URL(admin.url);
        String domain = u.getHost() + "." + u.getPort() + ".psnext";
        storeProject(domain, 9101, "P-9101", "Bridge");
        storeProject(domain, 9102, "P-9102", "Tunnel");
    }

    /** A working project the administrator (person 2) may read, as a saved project is stored. */
    static void storeProject(String domain, long internalId, String id, String name) throws Exception {
        DBConnParam db = PSServlet.getConfigData(domain).getDBReqHeader().getConnParam();
        try (Connection c = DriverManager.getConnection(db.getJdbcUrl(), db.getDbUser(), "");
                PreparedStatement project = c.prepareStatement(
                        "INSERT INTO \"psnext\".\"Project\" (\"InternalID\", \"Version\", \"IDVersion\", \"ID\", \"Name\", \"Active\") VALUES (?, 1, ?, ?, ?, '1')");
                PreparedStatement access = c.prepareStatement(
                        "INSERT INTO \"psnext\".\"ProjectAccess\" (\"ProjectID\", \"ProjectOrWPID\", \"ProjectVersion\", \"AccessorID\", \"AllowPlannerRead\") VALUES (?, ?, 1, 2, '1')")) {
            project.setLong(1, internalId);
            project.setLong(2, (internalId << 4) | 1);
            project.setString(3, id);
            project.setString(4, name);
            project.executeUpdate();
            access.setLong(1, internalId);
            access.setLong(2, internalId);
            access.executeUpdate();
        }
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

        // the client closes and starts anew (its frame is gone meanwhile)
        Util.setClientMode(false);
        admin.exit();
        admin.logInAgain();
        Util.setClientMode(true);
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
    }

    @Test
    public void aReportOnTwoProjectsShowsTheirValues() throws Exception {
        Sandbox sb = admin.sandbox;
        FieldIteratorProvider fip = selectAllProjects(sb);

        List<String> values = gridValues(fip, new Report(DefaultReports.createReport(sb, 10)));
        assertTrue(values.toString(), values.contains("Bridge"));
        assertTrue(values.toString(), values.contains("Tunnel"));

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
}
