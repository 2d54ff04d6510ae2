package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Report Maintenance's toolbar (Insert Before, Move Up, Move Down) on the Categories grid, behind
 * the licence check, with the dialogs it opens answered as a user answers them.
 */
public class ReportMaintenanceTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("reportmaintenance");
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
    }

    /** Report Maintenance entered as its toolbar button does (the categories locked for it). */
    static ReportMaintPanel maintenance(ReportDisplayPanel panel) throws Exception {
        Field field = ReportDisplayPanel.class.getDeclaredField("maintenanceToggle");
        field.setAccessible(true);
        JToggleButton toggle = (JToggleButton) field.get(panel);
        toggle.setSelected(true);
        panel.onToggleLeftView(new ActionEvent(toggle, ActionEvent.ACTION_PERFORMED, ""));
        return panel.maintPanel;
    }

    /** The tab of the maintenance grid of the class selected, as a click on it does. */
    static ReportMaintPanel.MaintGrid selectGrid(ReportMaintPanel maint, Class gridClass) {
        for (Component c : maint.getComponents())
            if (c instanceof JTabbedPane)
                for (Component tab : ((JTabbedPane) c).getComponents())
                    if (gridClass.isInstance(tab))
                        ((JTabbedPane) c).setSelectedComponent(tab);
        return maint.getCurrentGrid();
    }

    /** Insert Before on the first row of the Categories grid, the new category's name typed in the dialog it opens. */
    static void insertBefore(final ReportMaintPanel maint, CategoryMaintGrid grid, String name) throws Exception {
        int count = maint.categories == null ? 0 : maint.categories.length;
        grid.selectRows(new int[] { 0 });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                maint.actions[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        SingleInputDialog asked = null;
        for (int i = 0; i < 100 && asked == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof SingleInputDialog && w.isShowing())
                    asked = (SingleInputDialog) w;
        }
        assertNotNull("Insert Before asks the name", asked);
        asked.inputField.setText(name);
        final SingleInputDialog dlg = asked;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dlg.okButton.doClick();
            }
        });
        // the insert goes on after the dialog, on the event thread, and selects the new row
        for (int i = 0; i < 100 && (maint.categories == null || maint.categories.length <= count); i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    /** The names of the list's categories, in order, that are among the given ones. */
    static String categoryNames(MasterReportList list, String... names) {
        List<String> found = new ArrayList<String>();
        for (Object c : list.getCategories())
            if (Arrays.asList(names).contains(((MasterReport.ReportCategory) c).getName()))
                found.add(((MasterReport.ReportCategory) c).getName());
        return found.toString();
    }

    /**
     * Report Maintenance > Categories: Insert Before asks the new category's name and puts it
     * before the selected row, Move Up and Move Down move the selected row so; Save All to DB
     * keeps the order for the client started anew.
     */
    @Test
    public void categoriesInsertedAndMovedInReportMaintenanceKeepTheirOrder() throws Exception {
        Assume.assumeFalse(headless);
        final ReportDisplayPanel panel = new ReportDisplayPanel();
        ReportMaintPanel maint = maintenance(panel);
        CategoryMaintGrid grid = (CategoryMaintGrid) selectGrid(maint, CategoryMaintGrid.class);
        for (String name : new String[] { "Quays", "Decks", "Rails" })
            insertBefore(maint, grid, name);
        // Rails, Decks, Quays: Quays up one, then Rails down one
        grid.selectRows(new int[] { 2 });
        maint.actions[2].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        grid.selectRows(new int[] { 0 });
        maint.actions[3].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(admin.sandbox.getReportList().saveAll(admin.sandbox, 0));

        Util.setClientMode(false);
        admin.exit();
        admin.logInAgain();
        Util.setClientMode(true);
        MasterReportList list = admin.sandbox.getReportList();
        assertTrue(list.loadCleanCopy(admin.sandbox));
        assertEquals("[Quays, Rails, Decks]", categoryNames(list, "Quays", "Rails", "Decks"));
    }

    /**
     * Report Maintenance > Categories Ovens, Yards, Mills, Save All to DB; Move Up on Mills, Save
     * All to DB; Move Down on Ovens, Save All to DB: each save of the visit is kept for the client
     * started anew (the first gave back the category lock the visit took on entering).
     */
    @Test
    public void everySaveAllToDbOfAMaintenanceVisitIsKeptAfterARestart() throws Exception {
        Assume.assumeFalse(headless);
        ReportDisplayPanel panel = new ReportDisplayPanel();
        ReportMaintPanel maint = maintenance(panel);
        CategoryMaintGrid grid = (CategoryMaintGrid) selectGrid(maint, CategoryMaintGrid.class);
        for (String name : new String[] { "Mills", "Yards", "Ovens" })
            insertBefore(maint, grid, name);
        Field field = ReportDisplayPanel.class.getDeclaredField("saveButton");
        field.setAccessible(true);
        final AbstractButton saveAll = (AbstractButton) field.get(panel);
        Runnable pressSaveAll = new Runnable() {
            public void run() {
                saveAll.doClick();
            }
        };
        SwingUtilities.invokeAndWait(pressSaveAll);
        ActionEvent move = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        grid.selectRows(new int[] { 2 });
        maint.actions[2].actionPerformed(move);
        SwingUtilities.invokeAndWait(pressSaveAll);
        grid.selectRows(new int[] { 0 });
        maint.actions[3].actionPerformed(move);
        SwingUtilities.invokeAndWait(pressSaveAll);
        assertFalse(panel.saveFailed);

        // Report Maintenance left, File > Exit, the client started anew
        field = ReportDisplayPanel.class.getDeclaredField("maintenanceToggle");
        field.setAccessible(true);
        JToggleButton toggle = (JToggleButton) field.get(panel);
        toggle.setSelected(false);
        panel.onToggleLeftView(new ActionEvent(toggle, ActionEvent.ACTION_PERFORMED, ""));
        Util.setClientMode(false);
        admin.exit();
        admin.logInAgain();
        Util.setClientMode(true);
        MasterReportList list = admin.sandbox.getReportList();
        assertTrue(list.loadCleanCopy(admin.sandbox));
        assertEquals("[Mills, Ovens, Yards]", categoryNames(list, "Ovens", "Yards", "Mills"));
    }

    /**
     * Two reports saved, Bale Notes (an empty text block) and Kiln Tasks (a text block and a
     * Projects Tasks block); Report Maintenance shows the first; Tools > Create Datasets, All
     * reports, OK: Kiln Tasks is put on a data set made for the fields it uses.
     */
    @Test
    public void createDatasetsOnAllReportsGivesEachReportUsingFieldsADataSet() throws Exception {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        MasterReportList list = sb.getReportList();
        assertTrue(list.loadCleanCopy(sb));
        MasterReport bale = new MasterReport("Bale Notes");
        bale.markNew();
        bale.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 0)));
        list.getReports().add(bale);
        MasterReport kiln = new MasterReport("Kiln Tasks");
        kiln.markNew();
        kiln.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 0)));
        kiln.getGenerators(sb).add(new Report(DefaultReports.createReport(sb, 100)));
        list.getReports().add(kiln);
        list.reportsChanged = true;
        assertTrue(list.saveAll(sb, 0));

        ReportDisplayPanel panel = new ReportDisplayPanel();
        final ReportMaintPanel maint = maintenance(panel);
        assertFalse(Arrays.asList(maint.reports).subList(0, maint.reportCount).contains(kiln));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                maint.createDatasets();
            }
        });
        DatasetCreateDlg asked = null;
        for (int i = 0; i < 100 && asked == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof DatasetCreateDlg && w.isShowing())
                    asked = (DatasetCreateDlg) w;
        }
        assertNotNull("Create Datasets asks how", asked);
        final DatasetCreateDlg dlg = asked;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                click(dlg, DatasetCreateDlg.messages.getString("All_reports"));
                dlg.getRootPane().getDefaultButton().doClick();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

        assertNotNull(kiln.getDataset());
        assertTrue(Arrays.asList(maint.datasets).contains(kiln.getDataset()));
        assertFalse(Arrays.asList(ReportDataset.predefinedDatasets).contains(kiln.getDataset()));
    }

    /**
     * Reports, the report view: Tools opened offers no Create Datasets (the view's mode turned it
     * off); Report Maintenance on its Datasets grid offers it.
     */
    @Test
    public void toolsOffersCreateDatasetsOnlyWhereReportMaintenanceDoes() throws Exception {
        Assume.assumeFalse(headless);
        ReportDisplayPanel panel = new ReportDisplayPanel();
        Field field = ReportDisplayPanel.class.getDeclaredField("toolsMenu");
        field.setAccessible(true);
        ExtJMenu tools = (ExtJMenu) field.get(panel);
        ExtAction create = null;
        for (Component c : tools.getMenuComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getAction() instanceof ExtAction
                    && "CreateDatasets".equals(((ExtAction) ((JMenuItem) c).getAction()).getResourceKey()))
                create = (ExtAction) ((JMenuItem) c).getAction();
        tools.setPopupMenuVisible(true);
        assertFalse(create.isEnabled());
        tools.setPopupMenuVisible(false);

        selectGrid(maintenance(panel), ReportDatasetGrid.class);
        tools.setPopupMenuVisible(true);
        assertTrue(create.isEnabled());
    }

    /** Clicks the button of the given text inside the component. */
    static void click(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            ((AbstractButton) c).doClick();
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents())
                click(child, text);
    }
}
