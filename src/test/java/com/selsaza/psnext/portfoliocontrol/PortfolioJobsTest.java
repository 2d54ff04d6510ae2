package com.selsaza.psnext.portfoliocontrol;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Portfolio control (the planner's Portfolio Folder view): the client's sandbox holds the
 * domain's folder tree, a folder added below the root is saved as the folder view saves the tree
 * (PortfolioFolder.writeFolders) and read back by a new log-in; a scope's current folder.
 */
public class PortfolioJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("portfoliojobs");
    }

    @Test
    public void portfolioFolderIsSavedAndReadBack() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        assertNotNull(root);
        assertEquals(1L, root.getInternalId());
        PortfolioFolder growth = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        growth.setName("Growth");
        growth.setDBstate(2);
        PortfolioFolder.writeFolders(root, null);

        admin.logInAgain();
        root = admin.sandbox.getRootPortfolioFolder();
        BasicHierarchicalCategory read = root.getChildById(growth.getInternalId(), false);
        assertNotNull(read);
        assertEquals("Growth", read.getName());
        // a folder is found by its ID; a scope without a current folder has the whole tree
        assertSame(read, admin.sandbox.getPortfolioFolder(growth.getInternalId()));
        assertSame(root, admin.sandbox.getPortfolioFolder(32768L));
        admin.sandbox.setCurrentFolder(32768L, (PortfolioFolder) read);
        assertSame(read, admin.sandbox.getPortfolioFolder(32768L));
    }
}
