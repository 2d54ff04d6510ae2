package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
        int inserted = 0;
        for (String name : new String[] { "Quays", "Decks", "Rails" }) {
            grid.selectRows(new int[] { 0 });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    panel.maintPanel.actions[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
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
            inserted++;
            for (int i = 0; i < 100 && (maint.categories == null || maint.categories.length < inserted); i++)
                Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        }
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
        List<String> names = new ArrayList<String>();
        for (Object c : list.getCategories())
            names.add(((MasterReport.ReportCategory) c).getName());
        assertEquals("[Quays, Rails, Decks]", names.toString());
    }
}
