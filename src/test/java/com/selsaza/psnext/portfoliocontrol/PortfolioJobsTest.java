package com.selsaza.psnext.portfoliocontrol;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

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

    /**
     * System > Portfolio Folders: a folder made in the tree's blank row (CategoryGridDataModel
     * .getProvider creates it below the root) takes the domain's default folder permissions; a new
     * domain has none set, so the folder keeps its own open access and its typed name is taken;
     * the page's Save (DefineFolderPortfoliosPanel.applyChanges) writes the tree, read back by a new
     * log-in.
     */
    @Test
    public void aNewFolderTakesItsTypedName() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        PortfolioFolder upkeep = (PortfolioFolder) root.createAndAddChild(sb, Client.getLock(1));
        SamplePortfolioFolder fields = sb.getPortfolioFolderFields();
        assertTrue(fields.nameField.isWritable(sb, upkeep, null, null));
        fields.nameField.putData(sb, upkeep, "Upkeep", (Slot) null, (FieldFormat) null);
        assertEquals("Upkeep", upkeep.getName());

        root.setDBStateRecursive(3, true);
        LinkedNodeList folders = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, folders, true);
        sb.updatePortfolioFolders(folders, new LinkedNodeList());
        admin.logInAgain();
        BasicHierarchicalCategory read = admin.sandbox.getRootPortfolioFolder().getChildById(upkeep.getInternalId(), false);
        assertNotNull(read);
        assertEquals("Upkeep", read.getName());
    }
}
