package com.selsaza.psnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.actions.UndoActionList;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.freehep.HEPPrinterJob;
import com.selsaza.psnext.projectplanner.ApprovalToolBar;
import com.selsaza.psnext.projectplanner.GanttLegend;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.reports.ReportGantt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The common actions behind the log-in (LoggedInClient): File > Print drives each part of a view
 * page by page (computePageSize, paintPage, then fitsOnPage, which moves the part on and answers
 * whether a page follows), so a Gantt's parts, its legend among them, print and the print ends;
 * the toolbar editor of Tools > Options names the actions; action states follow the messages.
 */
public class CommonActionsJobsTest {

    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;

    @BeforeClass
    public static void startServer() throws Exception {
        admin = LoggedInClient.start("commonactions");
    }

    @Test
    public void aGanttsPagesAndItsLegendPrintAndThePrintEnds() throws Exception {
        // the Gantt's grid, here a panel two pages high, then its legend (TaskGanttView's pages)
        JPanel grid = new JPanel();
        grid.setSize(500, 1200);
        ReportGantt gantt = new ReportGantt(admin.sandbox);
        final PrintPageIterator[] pages = {
            new PagePrinter.ComponentPageIterator(grid, "Gantt"),
            new GanttLegend(gantt.viewPreference, "Gantt") };
        PageSetupPreference pageSetup = new PageSetupPreference("Gantt");
        // the page set-up's Show Legend
        pageSetup.scale = 1;
        PagePrinter.PrintPageIteratorProvider provider = new PagePrinter.PrintPageIteratorProvider() {
            @Override
            public PrintPageIterator[] createIterators(PageSetupPreference setup) {
                return pages;
            }

            @Override
            public void dispose() {
            }
        };
        Printable printable = PagePrinter.printable(provider, pageSetup);
        PageFormat pf = new PageFormat();
        int count = 0;
        while (count < 100) {
            BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            int status = printable.print(g, pf, count);
            g.dispose();
            if (status != Printable.PAGE_EXISTS)
                break;
            count++;
        }
        // the grid's two pages, then the legend's page (it asks for none after it)
        assertEquals(3, count);
    }

    /** File > Print > PDF lays the view out on pages of its page set-up: the default set-up is landscape. */
    @Test
    public void aViewsPdfHasThePagesOfItsPageSetup() throws Exception {
        JPanel panel = new JPanel();
        panel.setSize(300, 200);
        File file = File.createTempFile("view", ".pdf");
        PagePrinter.printToJob(new PagePrinter.SimplePageIteratorProvider(panel, "Report"), new HEPPrinterJob(file));
        Matcher box = Pattern.compile("/MediaBox \\[\\S+ \\S+ (\\S+) (\\S+)\\]").matcher(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        assertTrue(box.find());
        assertTrue(box.group(), Double.parseDouble(box.group(1)) > Double.parseDouble(box.group(2)));
    }

    /**
     * Tools > Options > Toolbars: the editor lists each entry of a workspace's tool bar map by its
     * name, the actions among them (the approval tool bar's Apply Actuals, Approve ...).
     */
    @Test
    public void theToolbarEditorNamesTheActionsOfTheMap() {
        ToolBarEditPanel editor = new ToolBarEditPanel();
        editor.populate(new ApprovalToolBar.ToolBarMap(admin.sandbox, false), null,
                new ToolBarPreference[] { new ToolBarPreference() });
        ExtJList master = ToolBarEditPanel.getMasterList(editor);
        assertTrue(master.getModel().getSize() > 3);
        for (int i = 0; i < master.getModel().getSize(); i++) {
            Object id = master.getModel().getElementAt(i);
            JLabel cell = (JLabel) master.getCellRenderer().getListCellRendererComponent(master, id, i, false, false);
            Object item = ToolBarEditPanel.getItems(editor).get(id);
            if (item instanceof ExtAction)
                assertEquals(((ExtAction) item).getPlainName(), cell.getText());
            assertTrue("entry " + id + " has a name", cell.getText().trim().length() > 0);
        }
    }

    /**
     * Tools > Options > Toolbars offers the undo list beside Undo, though both are named "Undo".
     */
    @Test
    public void theToolbarEditorOffersTheUndoListBesideUndo() {
        HashMap map = new HashMap();
        map.put(ExtActionIDs.UNDO, new UndoAction(admin.sandbox));
        map.put(ExtActionIDs.UNDO_LIST, new UndoActionList(admin.sandbox));
        ToolBarEditPanel editor = new ToolBarEditPanel();
        editor.populate(map, null, new ToolBarPreference[] { new ToolBarPreference() });
        assertEquals(2, ToolBarEditPanel.getMasterList(editor).getModel().getSize());
    }

    /**
     * The enabled state of a workspace's actions follows the sandbox's messages, not only the
     * focus: the planner's Save turns on when a project opens and the message of it comes.
     */
    @Test
    public void actionsFollowTheMessagesOfTheirWorkspace() throws Exception {
        Sandbox sb = admin.sandbox;
        DockableComponent planner = new DockableComponent(PLANNER, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        SaveAction save = planner.actionList.addAction(new SaveAction(sb, PLANNER));
        planner.actionList.startListening();
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(save.isEnabled());

        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(PLANNER, project);
        project.setName6("Quay");
        planner.onMessage(project, 101);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(save.isEnabled());
        planner.actionList.stopListening();
    }

    @Test
    public void aPagesEditReachesTheToolbarAfterTheClickWithoutAFocusChange() throws Exception {
        // a setup page only marks its edit (onEdited(true)); Save reads that mark, as SetupComponent's
        final boolean[] edited = { false };
        ExtActionList actions = new ExtActionList();
        ExtAction save = actions.addAction(new ExtAction("Save", "Save", null) {
            @Override
            public void applyEnabled(ExtAction action) {
                action.setEnabled(edited[0]);
            }
        });
        actions.startListening();
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(save.isEnabled());
        // the click that chose another start day in the page's combo (the focus stays where it was)
        javax.swing.JComboBox<String> startDay = new javax.swing.JComboBox<String>();
        edited[0] = true;
        startDay.dispatchEvent(new java.awt.event.MouseEvent(startDay, java.awt.event.MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 5, 5, 1, false));
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(save.isEnabled());
        actions.stopListening();
    }
}
