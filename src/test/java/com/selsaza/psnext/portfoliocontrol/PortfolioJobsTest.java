package com.selsaza.psnext.portfoliocontrol;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.Ranking;
import com.selsaza.psnext.util.RankingControl;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.lang.reflect.Field;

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

    /** Portfolio Folder view, a folder's name typed blank: refused, the folder keeps its name. */
    @Test
    public void aBlankFolderNameIsRefused() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder quay = (PortfolioFolder) sb.getRootPortfolioFolder().createAndAddChild(sb, Client.getLock(1));
        SamplePortfolioFolder fields = sb.getPortfolioFolderFields();
        fields.nameField.putData(sb, quay, "Quay", (Slot) null, (FieldFormat) null);
        try {
            fields.nameField.putData(sb, quay, "  ", (Slot) null, (FieldFormat) null);
            fail("a blank name was taken");
        } catch (FieldPutDataException e) {
            assertEquals("A blank value is not allowed.", e.getMessage());
        }
        assertEquals("Quay", quay.getName());
    }

    /**
     * Planner > View > Ranking: projects put in a folder (their Portfolio Folder field) and saved
     * are ranked by the view of the folder made current in the Portfolio Folder view (157), with
     * the user's ranking map; a folder without projects has no ranking; the ranking saved is read
     * back by a new log-in.
     */
    @Test
    public void theRankingViewRanksTheFolderProjects() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        PortfolioFolder ranked = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        ranked.setName("Ranked");
        PortfolioFolder other = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        other.setName("Other");
        root.setDBStateRecursive(3, true);
        LinkedNodeList folders = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, folders, true);
        sb.updatePortfolioFolders(folders, new LinkedNodeList());
        // the main window's workspaces, where the save looks up its planner
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            Project project = new Project(sb, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sb.getOpenProjects().add(project);
            sb.addProject(4L, project);
            project.setName6(name);
            sb.getField(Project.FDP_ID, 77).putData(sb, project, name.equals("Gamma") ? "Other" : "Ranked", (Slot) null, (FieldFormat) null);
            assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, 4L));
        }

        sb.setPortfolioFolder(4L, ranked);
        RankingDataMap map = new RankingDataMap(sb, Client.getCurrentUser().getPersonID());
        PortfolioRankView view = new PortfolioRankView(sb, map, new PortfolioRankView.Selections(), 4L);
        Ranking ranking = view.getRankingControl().getRanking();
        assertEquals(2, ranking.getItemCount());
        sb.setPortfolioFolder(4L, other);
        view.onMessage(this, 157);
        assertEquals(1, view.getRankingControl().getRanking().getItemCount());
        sb.setPortfolioFolder(4L, root);
        view.onMessage(this, 157);
        assertNull(view.getRankingControl());

        assertTrue(map.saveAllRankingData());
        admin.logInAgain();
        sb = admin.sandbox;
        map = new RankingDataMap(sb, Client.getCurrentUser().getPersonID());
        map.loadRankingData();
        assertEquals(ranking.getProjectIds(), map.getBlob(ranked.getInternalId(), false).getRanking().getProjectIds());
    }

    /**
     * A project moved to another folder and saved: the save's message 52 has the planner
     * (Scheduler.onMessage) refresh the portfolio (Sandbox.refreshPortfolio) and rebuild the
     * rankings, which rank the projects the refresh read again, so the project leaves the old
     * folder's ranking for the new one's without a restart.
     */
    @Test
    public void aProjectMovedToAnotherFolderIsRankedThereAfterItsSave() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        PortfolioFolder north = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        north.setName("North");
        PortfolioFolder south = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        south.setName("South");
        root.setDBStateRecursive(3, true);
        LinkedNodeList folders = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, folders, true);
        sb.updatePortfolioFolders(folders, new LinkedNodeList());
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(4L, project);
        project.setName6("Mover");
        sb.getField(Project.FDP_ID, 77).putData(sb, project, "North", (Slot) null, (FieldFormat) null);
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, 4L));
        RankingDataMap map = new RankingDataMap(sb, Client.getCurrentUser().getPersonID());
        map.loadRankingData();
        assertNotNull(map.getBlob(north.getInternalId(), false));

        sb.getField(Project.FDP_ID, 77).putData(sb, project, "South", (Slot) null, (FieldFormat) null);
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, 4L));
        sb.refreshPortfolio();
        map.rebuildRankings(true);
        assertNull(map.getBlob(north.getInternalId(), false));
        assertEquals(1, map.getBlob(south.getInternalId(), false).getRanking().getItemCount());
    }

    /**
     * Planner > View > Ranking, values typed one after the other into the ranking grid: each edit
     * (message 50) redraws the shown control's bins, the view keeps the control it is edited in and
     * hands the focus its cargo is given to the grid.
     */
    @Test
    public void theRankingViewTakesOneEditAfterAnother() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        PortfolioFolder docks = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        docks.setName("Docks");
        root.setDBStateRecursive(3, true);
        LinkedNodeList folders = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, folders, true);
        sb.updatePortfolioFolders(folders, new LinkedNodeList());
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        for (String name : new String[] {"Harbor", "Quay"}) {
            Project project = new Project(sb, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sb.getOpenProjects().add(project);
            sb.addProject(4L, project);
            project.setName6(name);
            sb.getField(Project.FDP_ID, 77).putData(sb, project, "Docks", (Slot) null, (FieldFormat) null);
            assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, 4L));
        }

        sb.setPortfolioFolder(4L, docks);
        PortfolioRankView view = new PortfolioRankView(sb, new RankingDataMap(sb, Client.getCurrentUser().getPersonID()),
                new PortfolioRankView.Selections(), 4L);
        sb.getMessageBroker().addListener(view);
        RankingControl control = view.getRankingControl();
        RankingControl.RankingGrid grid = RankingControl.getGrid(control);
        // the focus given to the view's cargo goes to the grid, where the values are typed
        assertSame(grid.getGridTable(), view.getFocusComponent());
        assertTrue(grid.setCellValue("85", 0, 1));
        assertSame(control, view.getRankingControl());
        assertTrue(grid.setCellValue("20", 1, 1));
        assertEquals("85", grid.getCellValue(0, 1));
        assertEquals("20", grid.getCellValue(1, 1));
        assertTrue(RankingControl.getBinMap(control).containsKey("85"));
        assertTrue(RankingControl.getBinMap(control).containsKey("20"));
        sb.getMessageBroker().removeListener(view);
    }

    /**
     * Planner > View > Ranking in a pane taller than wide: the divider of its split (graph over
     * grid) dragged below the pane's width is kept where it was when the view is rebuilt, not taken
     * for the far edge (ExtJSplitPane.getSplitterMetrics measures a vertical split by its height).
     */
    @Test
    public void theRankingDividerOfATallViewIsKeptWhereItWas() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder root = sb.getRootPortfolioFolder();
        PortfolioFolder berths = (PortfolioFolder) root.createAndAddChild(sb, Client.getNewIds(1));
        berths.setName("Berths");
        root.setDBStateRecursive(3, true);
        LinkedNodeList folders = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, folders, true);
        sb.updatePortfolioFolders(folders, new LinkedNodeList());
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Project project = new Project(sb, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sb.getOpenProjects().add(project);
        sb.addProject(4L, project);
        project.setName6("Jetty");
        sb.getField(Project.FDP_ID, 77).putData(sb, project, "Berths", (Slot) null, (FieldFormat) null);
        assertTrue(SaveAction.saveProject(project, sb.getSession().getProjectMRUList(), false, 4L));

        sb.setPortfolioFolder(4L, berths);
        PortfolioRankView view = new PortfolioRankView(sb, new RankingDataMap(sb, Client.getCurrentUser().getPersonID()),
                new PortfolioRankView.Selections(), 4L);
        RankingControl control = view.getRankingControl();
        control.setSize(300, 700);
        control.setDividerLocation(450);
        view.refresh();
        assertNotSame(control, view.getRankingControl());
        assertEquals(450, view.getRankingControl().getDividerLocation());
    }

    /**
     * Portfolio Folder view, "Save changes" answered No: the folder returns to the stored copy
     * read when it was locked (PortfolioFolder.discardChanges) and is written back as an update of
     * its row; a copy still marked new was inserted again and refused.
     */
    @Test
    public void aDiscardedFolderReturnsToTheStoredCopyAndIsUpdated() throws Throwable {
        Sandbox sb = admin.sandbox;
        PortfolioFolder pier = (PortfolioFolder) sb.getRootPortfolioFolder().createAndAddChild(sb, Client.getNewIds(1));
        pier.setName("Pier");
        PortfolioFolder.writeFolders(pier, null);
        POLocker locker = new POLocker(pier, "WHERE (" + PortfolioFolderTable.internalIdCol.getFullName(Client.getDatabase().getMetaData()) + " = " + pier.getInternalId() + ")");
        locker.setForUpdate(false);
        locker.setBlobColumn(PortfolioFolderTable.folderObjCol);
        locker.acquire();
        pier.setName("Quay");
        pier.copyFieldsFrom((PortfolioFolder) locker.getTarget());
        assertEquals("Pier", pier.getName());
        pier.setDBstate(3);
        POSaver saver = new POSaver(pier);
        saver.setReportErrors(false);
        saver.save();
        assertTrue(saver.getErrors().toString(), saver.isSucceeded());
    }
}
