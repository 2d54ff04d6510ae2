package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lt.monarch.chart.AxisScale;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reports workspace's dialogs (New Report, a block's Edit Block) on the projects of
 * ReportJobsTest, behind the licence check, answered as a user answers them. They need a display;
 * the display is asked for before the log-in, which makes the client headless.
 */
public class ReportDialogsTest {

    static boolean headless;

    @BeforeClass
    public static void logIn() throws Throwable {
        headless = GraphicsEnvironment.isHeadless();
        ReportJobsTest.logIn();
    }

    @AfterClass
    public static void clientModeOff() {
        ReportJobsTest.clientModeOff();
    }

    /** The client closed and started anew. */
    static Sandbox restart() throws Exception {
        Util.setClientMode(false);
        ReportJobsTest.admin.exit();
        ReportJobsTest.logInAgain();
        Sandbox sb = ReportJobsTest.admin.sandbox;
        assertTrue(sb.getReportList().loadCleanCopy(sb));
        return sb;
    }

    /**
     * New Report, "Copy report" of a stored report that the client lists but has not opened since
     * it started (only its skeleton held once the tab shows its first report), OK: the copy holds
     * each of the report's blocks, also when saved with "Save All to DB" and read again after
     * another restart.
     */
    @Test
    public void aCopyOfAReportNotYetOpenedHoldsItsBlocks() throws Exception {
        Assume.assumeFalse(headless);
        Sandbox sb = ReportJobsTest.admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport source = new MasterReport("Bubbles and matrix");
        source.markNew();
        list.getReports().add(source);
        source.getGenerators(sb).add(ReportJobsTest.bubbleBlockOnProjectFields(sb, 2));
        source.getGenerators(sb).add(new ReportMatrix(sb));
        assertTrue(list.saveAll(sb, 0));

        sb = restart();
        list = sb.getReportList();
        // the Reports tab shows its default report; the others are held as skeletons
        new ReportDisplayPanel().showReport(MasterReport.defaultReport());
        ReportPropertiesDlg dlg = new ReportPropertiesDlg(sb, null, null);
        for (MasterReport r : list.getReports())
            if ("Bubbles and matrix".equals(r.getTitleText()))
                dlg.reportCombo.setSelectedItem(r);
        dlg.onOk(null);
        MasterReport copy = dlg.report;
        assertEquals(2, copy.getGenerators(sb).size());
        list.getReports().add(copy);
        assertTrue(list.saveAll(sb, 0));

        sb = restart();
        assertEquals(2, MasterReportList.selectHeaderById(sb, copy.getId()).getGenerators(sb).size());
    }

    /**
     * Edit Matrix Block, a condition's filter dialog opened on its automatic description, the
     * description typed over, OK: the condition keeps the typed description.
     */
    @Test
    public void aConditionsTypedDescriptionIsKept() throws Exception {
        Assume.assumeFalse(headless);
        Sandbox sb = ReportJobsTest.admin.sandbox;
        ReportMatrix.MatrixFilter condition = new ReportMatrix.MatrixFilter(sb);
        MatrixFilterDlg dlg = new MatrixFilterDlg(sb, 2, condition);
        dlg.descriptionField.setText("Late projects");
        dlg.onOk(new ActionEvent(dlg, ActionEvent.ACTION_PERFORMED, "Ok"));
        assertEquals("Late projects", condition.text);
    }

    /**
     * Edit Block on a text block, Frozen rows 2 (the table dialog's rows field), OK: the block's
     * grid keeps its first two rows at the top.
     */
    @Test
    public void theFrozenRowsOfATextBlockStayAtTheTop() throws Exception {
        Assume.assumeFalse(headless);
        Sandbox sb = ReportJobsTest.admin.sandbox;
        Report report = new Report(DefaultReports.createReport(sb, 10));
        report.frozenRows = 2;
        ReportGrid grid = (ReportGrid) report.createPanel(ReportJobsTest.selectAllProjects(sb));
        report.layoutPanel();
        com.selsaza.psnext.spreadsheet.Grid.RowCells rows = grid.getCellEditorContainer().rowCells;
        assertEquals(0, rows.headerStart);
        assertEquals(1, rows.headerEnd);
    }

    /**
     * A bubble block drawn with the project's Name on X Value (a label axis of the names), then in
     * Design Mode Edit Block, Data tab: X Value changed to Duration, Ok: the block drawn again has
     * an X axis whose marks read as days (the names' label format is not kept for the number).
     */
    @Test
    public void aBubbleAxisChangedFromNamesToDurationShowsItsNumbers() throws Exception {
        Assume.assumeFalse(headless);
        Sandbox sb = ReportJobsTest.admin.sandbox;
        ReportBubble2D block = ReportJobsTest.bubbleBlockOnProjectFields(sb, 2);
        Field paramsField = ReportBubble2D.class.getDeclaredField("params");
        paramsField.setAccessible(true);
        ReportBubble2D.ChartParams params = (ReportBubble2D.ChartParams) paramsField.get(block);
        com.selsaza.psnext.fieldengine.Field duration = params.getSeries(0).field;
        params.getSeries(0).field = sb.getSampleProject().getFieldByName("Name");
        block.createPanel2(ReportJobsTest.selectAllProjects(sb));

        MasterReport report = new MasterReport("Bubbles");
        report.addGenerator(block);
        new ReportDesignPanel().setReport(report);
        ReportEditBubbleDlg dlg = new ReportEditBubbleDlg(sb, params, (ReportComponent) report.getComponents().get(0));
        Field grid = ReportEditBubbleDlg.class.getDeclaredField("seriesGrid");
        grid.setAccessible(true);
        assertTrue(((ReportEditBubbleDlg.SeriesFormatGrid) grid.get(dlg)).setCellValue(duration, 0, 2));
        dlg.onOk(new ActionEvent(dlg, ActionEvent.ACTION_PERFORMED, "Ok"));
        block.createPanel2(ReportJobsTest.selectAllProjects(sb));

        AxisScale scale = new Bubble2DProvider.PSNextFormattedAxisMapper(params, 0, 0, 20).getScale();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < scale.getMarkCount(); i++)
            labels.add(scale.getLabelAt(i));
        assertTrue(labels.toString(), labels.contains("10.00" + TimeScale.day.getUnitLabel()));
    }
}
