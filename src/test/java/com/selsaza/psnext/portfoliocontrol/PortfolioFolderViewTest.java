package com.selsaza.psnext.portfoliocontrol;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Planner > View > Portfolio Folder: folders typed in the view's blank row, saved when the view is
 * left.
 */
public class PortfolioFolderViewTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("portfoliofolderview");
        // as the client's frame runs (Util.isClient: the locks held are this client's)
        Util.setClientMode(true);
    }

    /**
     * Planner > View > Portfolio Folder: a name typed in the blank row below the folders makes a
     * folder below the root (the view's editor takes the folder lock first) and a new blank row.
     * The view is a grid, so this needs a display (Xvfb).
     */
    @Test
    public void aNameTypedInTheFolderViewMakesAFolder() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        DockableComponent planner = new DockableComponent(4L, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        PortFolderView view = new PortFolderView(sb, planner, 4L);
        PortfolioFolder root = sb.getRootPortfolioFolder();
        assertEquals(0L, root.lock());
        int children = root.getChildCount();
        int blank = view.dataModel.getNumRows() - 1;
        assertNull(view.dataModel.getProvider(blank, 0, false));
        assertTrue(view.dataModel.setCellValue("Harbour", blank, 0));
        assertEquals(children + 1, root.getChildCount());
        // what the grid tells its model when the edit ends
        view.dataModel.onDataChanged(new GridDataEvent(view, blank, 0));
        assertEquals("Harbour", ((PortfolioFolder) view.dataModel.getProvider(blank, 0, false)).getName());
        assertEquals(blank + 2, view.dataModel.getNumRows());
        root.save(sb, true);
    }

    /**
     * Leaving the folder view saves the locked folder (its Save changes prompt,
     * PortfolioFolder.save): the folders made below it go with it and are read back by a new
     * log-in.
     */
    @Test
    public void savingTheLockedFolderSavesTheFoldersBelowIt() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        assertEquals(0L, root.lock());
        PortfolioFolder quay = (PortfolioFolder) root.createAndAddChild(sb, Client.getLock(1));
        sb.getPortfolioFolderFields().nameField.putData(sb, quay, "Quay", (Slot) null, (FieldFormat) null);
        root.save(sb, true);

        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
        BasicHierarchicalCategory read = admin.sandbox.getRootPortfolioFolder().getChildById(quay.getInternalId(), false);
        assertNotNull(read);
        assertEquals("Quay", read.getName());
    }
}
