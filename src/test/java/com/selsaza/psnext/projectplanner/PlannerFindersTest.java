package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sandbox's project, task and portfolio finders against what the client loaded, behind the
 * log-in (LoggedInClient): a saved project opened again in the planner is found by its tab and by
 * its id and version, its tasks by their ids and, once a view selects one, as the tab's current
 * task; portfolios and portfolio folders by id, name and scope.
 */
public class PlannerFindersTest
{
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        admin = LoggedInClient.start("plannerfinders");
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /** a client logged in anew (a restarted client), as its frame starts it */
    void logIn() throws Exception
    {
        Util.setClientMode(false);
        admin.logInAgain();
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        sandbox = admin.sandbox;
    }

    @Test
    public void openedProjectAndItsTasksAreFoundByTabAndByIds() throws Exception
    {
        logIn();
        // NewAction.execute and TaskGrid's Insert After, then the planner's Save
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Kappa");
        for (String name : new String[] { "Draft", "Review" })
        {
            Task t = new Task(sandbox, project);
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
            t.initInserted();
            t.setName(name);
            t.setDuration(DAY);
        }
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();

        logIn();
        OpenAction open = new OpenAction(sandbox, false, PLANNER);
        OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProject(PLANNER);
        assertEquals("Kappa", again.getName());
        assertSame(again, sandbox.filterFor(PLANNER));
        assertSame(again, sandbox.getProjectById(PLANNER));
        assertSame(again, sandbox.getProjectFor(PLANNER));
        assertSame(again, sandbox.findProject(id, 1));
        assertSame(again, sandbox.getProject(id, 1));
        assertSame(again, sandbox.findLoadedProject(id, 1));
        assertSame(again, sandbox.findSkeletonProject(id, 1));
        assertSame(again, sandbox.findProject(id, 1, PLANNER));
        assertNull(sandbox.findProject(id, 2));

        Task review = (Task) again.getTaskList().get(1);
        long taskId = review.getInternalId();
        assertSame(review, sandbox.findTask(id, taskId, 1));
        assertSame(review, sandbox.getTask(id, taskId, 1));
        assertSame(review, sandbox.findTaskByIds(id, taskId, 1));
        assertSame(review, sandbox.lookupTaskByIds(id, taskId, 1));
        assertSame(review, sandbox.getCachedTask(id, taskId, 1));
        assertSame(review, sandbox.getLoadedTask(id, taskId, 1));
        assertNull(sandbox.findTask(id, taskId, 0));

        // no task selected yet; then the task grid selects Review (TaskGrid's selection listener)
        assertNull(sandbox.getCurrentTask(PLANNER));
        sandbox.setCurrentObject(2, review);
        assertSame(review, sandbox.getCurrentTask(PLANNER));
        assertSame(review, sandbox.getActiveTask(PLANNER));
        assertSame(review, sandbox.getCurrentObject(PLANNER));
        assertSame(review, sandbox.getSelected(2, PLANNER));
        assertSame(review, sandbox.getTask(PLANNER));
        assertSame(review, sandbox.getTaskById(PLANNER));
        assertSame(review, sandbox.findTask(PLANNER));
        assertSame(review, sandbox.getCurrentTask(PLANNER));
        // the step grid's commit marks the selected task's project changed
        assertFalse(again.isModified());
        sandbox.getTaskView(PLANNER).commitChanges();
        assertTrue(again.isModified());
        again.setModified(false);

        // once closed, neither the project nor its tasks are found
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, again, again);
        assertNull(sandbox.findProject(id, 1));
        assertNull(sandbox.findTask(id, taskId, 1));
    }

    @Test
    public void portfoliosAndFoldersAreFoundByIdNameAndScope() throws Throwable
    {
        logIn();
        // DefinePortfoliosPanel's New: a portfolio in the portfolio definitions
        Portfolio growth = new Portfolio(sandbox);
        growth.renameFilter("Growth");
        growth.setInternalId(Client.getNewIds(1));
        sandbox.getPortfolioDefinitions().insertSorted(growth);
        // a reference to it (as a solution bundle keeps it) resolves by id, and by name
        assertSame(growth, growth.getSerializableReference().resolve(sandbox));
        ResolveMode mode = sandbox.getResolveMode();
        sandbox.setResolveMode(ResolveMode.BY_NAME);
        assertSame(growth, growth.getSerializableReference().resolve(sandbox));
        sandbox.setResolveMode(mode);
        assertNull(sandbox.getPortfolioByName("Nothing"));

        // a folder saved below the root (the folder view's save), read by a new log-in
        PortfolioFolder root = sandbox.getRootPortfolioFolder();
        PortfolioFolder east = (PortfolioFolder) root.createAndAddChild(sandbox, Client.getNewIds(1));
        east.setName("East");
        east.setDBstate(2);
        PortfolioFolder.writeFolders(root, null);
        logIn();
        root = sandbox.getRootPortfolioFolder();
        BasicHierarchicalCategory read = root.getChildById(east.getInternalId(), false);
        assertNotNull(read);
        assertSame(read, sandbox.getPortfolioFolderById(east.getInternalId()));
        assertSame(root, sandbox.getPortfolioFolderById(root.getInternalId()));
        assertSame(read, sandbox.getFolder(east.getInternalId()));
        // a report's scope has no current folder until its forms pane selects one
        assertNull(sandbox.getCurrentFolder(32768L));
        sandbox.setCurrentFolder(32768L, (PortfolioFolder) read);
        assertSame(read, sandbox.getCurrentFolder(32768L));
        assertSame(read, sandbox.getFolder(32768L));
    }
}
