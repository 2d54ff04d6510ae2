package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.LockIdInfo;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AccessPanel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.ProjectOutlineListBuilder;
import com.selsaza.psnext.framework.ProjectTreePanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.ClientObjectLoader;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.projectplanner.actions.ActivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.DeactivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAllAction;
import com.selsaza.psnext.projectplanner.actions.SaveAsAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlow;
import com.selsaza.psnext.workflow.WorkFlowException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner's project jobs against an in-process server, behind the log-in (LoggedInClient):
 * a new project (as NewAction.execute makes it) with tasks and links is saved through
 * SaveAction's command, closed (CloseAction) and opened again (OpenAction) by a client that
 * logged in anew; the lock an open takes and a second session's open that is refused it.
 */
public class PlannerProjectJobsTest
{
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("plannerprojects");
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /** a client logged in anew (a restarted client), as its frame starts it */
    Sandbox logIn() throws Exception
    {
        Util.setClientMode(false);
        admin.logInAgain();
        // the main window's workspaces (the commands' providers are looked up among them)
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** NewAction.execute, up to its dialog (no project form is defined in a new domain) */
    Project newProject(String name)
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        // the name the Save As dialog gives it
        project.setName6(name);
        return project;
    }

    /** TaskGrid.InsertAfterListener: a task after the given one (or at the end of the project) */
    Task insert(Project project, Task after, String name, long duration) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task t = new Task(sandbox, project);
        if (after == null)
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
        else
            assertTrue(project.insertAfter(t, after));
        t.initInserted();
        t.setName(name);
        t.setDuration(duration);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    boolean save(Project project)
    {
        return SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER);
    }

    /** CloseAction.closeProject, after its confirmation (nothing to save), up to the frame's refresh */
    void close(Project project) throws Exception
    {
        CloseAction close = new CloseAction(sandbox, PLANNER);
        assertTrue(CloseAction.confirmClose(project, null, null, PLANNER));
        close.getCommand().execute(sandbox, close, project, project);
    }

    /** OpenAction through its command, as the open dialog's selection launches it */
    Project open(long internalId, int version) throws Exception
    {
        OpenAction open = new OpenAction(sandbox, false, PLANNER);
        OpenAction.launch(sandbox, open, true, version, new OneObjectExtIterator(new ProjectOpenSave(2, internalId, version)));
        return sandbox.getProjectManager().getOpenProject(internalId, version);
    }

    @Test
    public void projectSavedClosedAndOpenedAgainAfterARestart() throws Exception
    {
        logIn();
        Project project = newProject("Alpha");
        assertSame(project, sandbox.getProject(PLANNER));
        Task a = insert(project, null, "Design", 2 * DAY);
        Task b = insert(project, a, "Build", 3 * DAY);
        Task c = insert(project, b, "Test", DAY);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        new TaskLink(sandbox, b, c).setTasks(b, c);
        project.updateSchedule();
        long[] starts = { a.getStart(), b.getStart(), c.getStart() };
        long[] finishes = { a.getFinish(), b.getFinish(), c.getFinish() };

        assertTrue(save(project));
        // a stored project and tasks: ids of the server's blocks, the project locked by this session
        long id = project.getInternalId();
        assertTrue(id > 0);
        assertTrue(a.getInternalId() > 0 && b.getInternalId() > 0 && c.getInternalId() > 0);
        assertTrue(project.isLockedByCurrentUser());
        assertFalse(project.isModified());
        assertSame(project, sandbox.getProjectManager().getOpenProject(id, 1));
        // the summary a project list shows (BasicProject.reset): the scheduled dates, no manager
        BasicProject summary = row(id, 1);
        assertEquals(project.getStartTimeValue(), summary.start.getTime());
        assertEquals(c.getFinish(), summary.finish.getTime());
        assertEquals(-1L, summary.manager1ID);

        // closing takes the project out of the planner and unlocks it on the server
        close(project);
        assertNull(sandbox.getProjectManager().getOpenProject(id, 1));
        assertEquals(0L, GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, id, 1));

        logIn();
        Project again = open(id, 1);
        assertNotNull(again);
        assertNotSame(project, again);
        assertEquals("Alpha", again.getName());
        assertSame(again, sandbox.getProject(PLANNER));
        assertEquals(3, again.getTaskCount());
        String[] names = { "Design", "Build", "Test" };
        for (int i = 0; i < 3; i++)
        {
            Task t = (Task) again.getTaskList().get(i);
            assertEquals(names[i], t.getName());
            assertEquals(starts[i], t.getStart());
            assertEquals(finishes[i], t.getFinish());
        }
        Task b2 = (Task) again.getTaskList().get(1);
        Task c2 = (Task) again.getTaskList().get(2);
        assertEquals(1, b2.getPredecessorCount());
        assertEquals(1, c2.getPredecessorCount());
        assertSame(b2, ((TaskLink) c2.getPredecessorLinkList().get(0)).getPredecessor());
        // opened for writing: locked by this session, not read-only, its task cells take typing
        assertFalse(again.isReady());
        assertTrue(again.isLockedByCurrentUser());
        assertTrue(sandbox.getTaskFields().durationField.canEdit(sandbox, b2, (Slot) null, (FieldContext) null));
    }

    @Test
    public void aLockedProjectOpensReadOnlyInAnotherSession() throws Exception
    {
        logIn();
        Project project = newProject("Beta");
        insert(project, null, "Plan", DAY);
        assertTrue(save(project));
        long id = project.getInternalId();
        // the saving session holds the project's write lock
        assertEquals(admin.session.getSessionData().getInternalPersonID(), GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, id, 1));

        // another session (the first one still holds the lock) is refused the lock: read-only
        logIn();
        Project other = open(id, 1);
        assertNotNull(other);
        assertEquals(1, other.getTaskCount());
        assertTrue(other.isReady());
        assertFalse(other.isLockedByCurrentUser());
        // a read-only project's task cells take no typing (the field asks the task's permission)
        assertTrue(other.isReadOnly());
        Task plan = (Task) other.getTaskList().get(0);
        assertFalse(sandbox.getTaskFields().durationField.canEdit(sandbox, plan, (Slot) null, (FieldContext) null));
        assertFalse(sandbox.getTaskFields().nameField.canEdit(sandbox, plan, (Slot) null, (FieldContext) null));
        assertFalse(ProjectLockReqProcessor.tryLock(admin.session, other, true));
        // and may not save it
        assertFalse(SaveAction.validateForSave(other));
        assertFalse(save(other));
    }

    /**
     * Synchronize > Check In: a copy loaded from the offline server holds its lock under the offline
     * session's negative id (or none, once closed offline); it is checked in whole, while a copy
     * only got (the system's lock) or a project locked by another session is not checked out
     */
    @Test
    public void aCopyCheckedOutToTheOfflineServerIsCheckedInWhole() throws Exception
    {
        logIn();
        long user = admin.session.getSessionData().getInternalPersonID();
        long offlineSession = -admin.session.getSessionID();
        Project copy = newProject("Gamma");
        copy.setInternalLock(user);
        copy.setSessionID(offlineSession);
        assertTrue(copy.isCheckedOut());
        copy.setInternalLock(0L);
        assertTrue(copy.isCheckedOut());
        copy.setInternalLock(Long.MAX_VALUE);
        assertFalse(copy.isCheckedOut());
        copy.setInternalLock(user);
        copy.setSessionID(admin.session.getSessionID() + 1);
        assertFalse(copy.isCheckedOut());
    }

    /**
     * File > Project Permissions: the dialog's Access column marks each right an entry holds by the
     * letter its label underlines (read published R, read working K, write W); a right not held
     * stays '-'
     */
    @Test
    public void permissionsShowTheRightsHeldByTheirLetters() throws Exception
    {
        logIn();
        AccessControlList acl = new AccessControlList();
        acl.addItem(new AccessItem(1, 2L, 1L | (1L << 11) | (1L << 1)));
        String shown = AccessControlManager.forProjects().toAclString(acl);
        assertTrue(shown, shown.startsWith("1:2=RK---  W"));
    }

    /**
     * File > Project Permissions of a template (saved as version 15): its dialog's defaults are the
     * special versions' (System > Default Permissions > Special Versions), a project's the projects'
     */
    @Test
    public void aTemplatesPermissionsUseTheSpecialVersionsDefaults() throws Exception
    {
        logIn();
        Project kit = newProject("Kit");
        assertTrue(saveAs(kit, 1, 15));
        Project plan = newProject("Plan");
        assertEquals("AccessPooBundle", permissions(kit).getBundleName());
        assertEquals("AccessProjectBundle", permissions(plan).getBundleName());
    }

    /** the panel of PermissionAction's dialog (AccessControlManager.editWithProvider) */
    static AccessPanel permissions(Project project)
    {
        return new AccessPanel(null, project.getAccess().getEffectiveAcl(), AccessControlManager.forProjects(), false, false,
                1, false, true, project, project.getFieldDataProviderId(), null, true, false);
    }

    /**
     * The project tree (ProjectTreeView) after a restart: its columns, kept in the user's options,
     * show a saved project's version
     */
    @Test
    public void projectTreeColumnsKeptAcrossARestartShowTheVersion() throws Exception
    {
        logIn();
        assertTrue(save(newProject("Tau")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new ProjectTreePanel.PrefItem(sandbox, "Tree", PLANNER));
        out.close();
        ProjectTreePanel.PrefItem kept = (ProjectTreePanel.PrefItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        kept.isValid(sandbox);
        ProjectOutlineListBuilder tree = new ProjectOutlineListBuilder(sandbox, (ClientSession) sandbox.getSession(), ProjectAccess.TableDef.allowPlannerReadCol, -5000, 0, -1);
        tree.setOutliner(new DefaultOutliner());
        ProjectOpenSave tau = null;
        for (Object node : tree.buildOutlineList())
            if ("Tau".equals(node.toString()))
                tau = (ProjectOpenSave) node;
        assertEquals("Version", kept.getColumnModel().getField(1).getName());
        com.selsaza.psnext.fieldengine.Field version = kept.getColumnModel().getFieldForProvider(1, tau.getFieldDataProvider());
        assertEquals("Version 1", version.formatData(sandbox, tau.getFieldDataProvider(), null, null, null));
    }

    /**
     * A double click on a column header of the project tree opens its options with that column's
     * row selected in Spreadsheet Contents (the Id header, the third column; the grid needs a display)
     */
    @Test
    public void projectTreeHeaderDoubleClickSelectsItsColumnInTheOptions() throws Exception
    {
        Assume.assumeFalse(headless);
        logIn();
        // the Planner tab chosen
        sandbox.setActiveTab(PLANNER);
        DockableComponent planner = new DockableComponent(PLANNER, false) {
            public String getName3() { return "Planner"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        ProjectTreePanel panel = new ProjectTreePanel(sandbox, planner, ProjectAccess.TableDef.allowPlannerReadCol, -1, PLANNER);
        // the options dialog where the user left it last
        Client.getUserOptions().setSavedWindowState(new UserOptions.WindowState(0, new Point(0, 0), new Dimension(800, 500)), 200);
        JFrame frame = new JFrame();
        UserOptionsMasterDialog dialog = null;
        try {
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(panel);
                frame.setSize(800, 400);
                frame.setVisible(true);
            });
            Rectangle id = panel.treeGrid.getCellRect(-1, 2);
            MouseEvent click = new MouseEvent(panel.treeGrid.getTable(), MouseEvent.MOUSE_PRESSED, 0L, 0,
                    id.x + id.width / 2, id.y + id.height / 2, 2, false);
            EventQueue.invokeLater(() -> panel.treeGrid.mousePressed(click));
            for (int i = 0; i < 50 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof UserOptionsMasterDialog && w.isShowing())
                        dialog = (UserOptionsMasterDialog) w;
            }
            assertNotNull(dialog);
            EventQueue.invokeAndWait(() -> { });
            UserOptionsTreeNode node = (UserOptionsTreeNode) dialog.tree.getSelectionPath().getLastPathComponent();
            assertEquals(2, ((ProjectTreePanel.PrefPlugin) node.getDialogPlugin()).getColumnEditPanel().grid.getSelectedRow());
        } finally {
            UserOptionsMasterDialog shown = dialog;
            EventQueue.invokeAndWait(() -> {
                if (shown != null)
                    shown.dispose();
                frame.dispose();
            });
        }
    }

    /**
     * The project tree's Status (ProjectTreePanel: 0 Active, 1 All, 2 Inactive): a deactivated
     * project is listed under Inactive and All, not under Active
     */
    @Test
    public void projectTreeStatusListsADeactivatedProjectAsInactive() throws Exception
    {
        logIn();
        Project kappa = newProject("Kappa");
        Project lambda = newProject("Lambda");
        kappa.setId("K");
        lambda.setId("L");
        assertTrue(save(kappa) && save(lambda));
        close(lambda);
        new DeactivateProjectAction(sandbox, PLANNER).execute(sandbox, nodes(lambda.getInternalId(), 1));
        ProjectOutlineListBuilder tree = new ProjectOutlineListBuilder(sandbox, (ClientSession) sandbox.getSession(), ProjectAccess.TableDef.allowPlannerReadCol, 1, 0, 0);
        tree.setOutliner(new DefaultOutliner());
        assertEquals("Kappa", listed(tree, 0));
        assertEquals("Kappa Lambda", listed(tree, 1));
        assertEquals("Lambda", listed(tree, 2));
    }

    String listed(ProjectOutlineListBuilder tree, int status)
    {
        tree.setViewMode(status);
        java.util.TreeSet<String> names = new java.util.TreeSet<String>();
        for (Object node : tree.buildOutlineList())
            if (node.toString().matches("Kappa|Lambda"))
                names.add(node.toString());
        return String.join(" ", names);
    }

    /**
     * Synchronize > Check Out (SynchDialog): the online project is locked under the offline session's
     * (negative) id, and keeps that lock when the online session exits (Work Offline)
     */
    @Test
    public void checkOutLocksTheProjectForTheOfflineSession() throws Exception
    {
        logIn();
        Project project = newProject("Sigma");
        insert(project, null, "Plan", DAY);
        assertTrue(save(project));
        close(project);
        long id = project.getInternalId();
        long offlineId = -admin.session.getSessionID();
        admin.session.setSessionId(offlineId);
        try {
            Project out = Project.openClientProject(admin.session, sandbox, id, 1, true);
            Project.loadAll(sandbox, new OneObjectExtIterator(out), new OpenType.Fixed(true), 2);
            assertTrue(out.canWrite());
        } finally {
            admin.session.restoreSessionId();
        }
        // Work Offline ends the online session (its exit clears that user's locks): the check-out lock stays
        UserProcessor.updateUserOnExit(admin.session);
        LockIdInfo lock = GetProjectLockIdReqProcessor.requestLockId(admin.session, id, 1);
        assertEquals(admin.session.getSessionData().getInternalPersonID(), lock.primaryId);
        assertEquals(offlineId, lock.secondaryId);
    }

    @Test
    public void saveAllSaveAsPublishDeactivateAndActivate() throws Exception
    {
        logIn();
        Project gamma = newProject("Gamma");
        insert(gamma, null, "One", DAY);
        Project delta = newProject("Delta");
        insert(delta, null, "Two", 2 * DAY);
        // Save All saves every project of the planner
        SaveAllAction saveAll = new SaveAllAction(sandbox, PLANNER);
        ExtIterator open = sandbox.getProjectManager().iterateProjects(PLANNER);
        saveAll.getCommand().execute(sandbox, saveAll, open, open);
        assertTrue(gamma.getInternalId() > 0 && delta.getInternalId() > 0);
        assertFalse(gamma.isModified() || delta.isModified());

        // Save As under another name: a new project, the first one stays as it was
        long gammaId = gamma.getInternalId();
        gamma.setName6("Gamma copy");
        assertTrue(saveAs(gamma, 1, 1));
        long copyId = gamma.getInternalId();
        assertTrue(copyId > 0 && copyId != gammaId);
        assertEquals(0L + Client.getUser().getPersonID(), GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, copyId, 1));
        // the project it was saved from is let go: the next open may lock it
        assertEquals(0L, GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, gammaId, 1));
        // ... and as another version of the same project
        assertTrue(saveAs(delta, 0, 2));
        assertEquals(2, delta.getVersion());
        assertTrue(GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, delta.getInternalId(), 2) >= 0);
        assertTrue(GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, delta.getInternalId(), 1) >= 0);

        // publishing makes the published version (0) of the saved working version
        close(gamma);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = nodes(copyId, 1);
        Object messages = publish.getCommand().execute(sandbox, publish, selected, selected);
        assertEquals("", messages);
        assertEquals(0L, GetProjectLockIdReqProcessor.requestLockIdValue(admin.session, copyId, 0));

        // deactivate and activate the (closed) project's working version
        LinkedNodeList failed = (LinkedNodeList) new DeactivateProjectAction(sandbox, PLANNER).execute(sandbox, nodes(copyId, 1));
        assertTrue(failed == null || failed.isEmpty());
        assertFalse(isActive(copyId, 1));
        failed = (LinkedNodeList) new ActivateProjectAction(sandbox, PLANNER).execute(sandbox, nodes(copyId, 1));
        assertTrue(failed == null || failed.isEmpty());
        assertTrue(isActive(copyId, 1));
    }

    @Test
    public void reopenedProjectSavedAsAnotherName() throws Exception
    {
        logIn();
        Project theta = newProject("Theta");
        insert(theta, null, "One", DAY);
        assertTrue(save(theta));
        long id = theta.getInternalId();
        close(theta);
        logIn();
        Project again = open(id, 1);
        // SaveAsAction renames it before its command saves a new project: its ID was its name
        again.setName6("Theta copy");
        assertEquals("Theta copy", again.getId());
        assertTrue(saveAs(again, 1, 1));
        assertTrue(again.getInternalId() != id);
    }

    @Test
    public void twoAssignmentsOnATaskWorkItsWorkingTimeAndAreKept() throws Exception
    {
        logIn();
        Project project = newProject("Epsilon");
        Task task = insert(project, null, "Code", 3 * 8 * 3600000L);
        // AssignDialog.applyOrgAssignments: an unassigned labor assignment per selection
        for (int i = 0; i < 2; i++)
            task.initAssignment(new LaborAssignment(sandbox, task, null, false));
        assertEquals(2, count(task.getLaborAssignments()));
        // full time over the task's three working days of the 40 h week: 24 h each, not the elapsed time
        long working = project.getCalendar().getWorkingTime(task.getStart(), task.getFinish());
        assertTrue(working < task.getFinish() - task.getStart());
        LaborAssignment first = (LaborAssignment) task.getLaborAssignments().next();
        assertEquals(working, first.getTotalWork(), 1.0);
        assertEquals(1.0, first.getUnits(), 1e-9);

        assertTrue(save(project));
        long id = project.getInternalId();
        close(project);
        logIn();
        Task again = (Task) open(id, 1).getTaskList().get(0);
        assertEquals(2, count(again.getLaborAssignments()));
        assertEquals(working, ((Assignment) again.getLaborAssignments().next()).getTotalWork(), 1.0);
        // the utilization views key an assignment's timesheet rows by its task and project
        AssignmentIDProvider keys = (AssignmentIDProvider) again.getLaborAssignments().next();
        assertEquals(again.getInternalId(), keys.getTaskId());
        assertEquals(id, keys.getProjectID());
    }

    /**
     * A saved project with a published resource assigned, opened again (OpenAction), has nothing to
     * save: Publish does not warn of unsaved changes and Close asks nothing (its assignments are
     * only pointed at the sandbox's resources).
     */
    @Test
    public void aReopenedProjectWithAnAssignedResourceHasNoChanges() throws Throwable
    {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Cole", (Slot) null, (com.selsaza.psnext.fieldengine.FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = (LaborResource) sandbox.getWorkingResources().findById(rs.getInternalId());
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) com.selsaza.psnext.resourcemgr.ResourceMgr.publishResources(sandbox, working)).intValue());
        logIn();
        LaborResource cole = (LaborResource) sandbox.getLaborResources().find(rs.getInternalId());

        Project project = newProject("Nu");
        Task task = insert(project, null, "Build", 2 * DAY);
        task.initAssignment(new LaborAssignment(sandbox, task, cole, false));
        assertTrue(save(project));
        long id = project.getInternalId();
        close(project);
        logIn();
        Project again = open(id, 1);
        assertEquals(rs.getInternalId(), ((LaborAssignment) ((Task) again.getTaskList().get(0)).getLaborAssignments().next()).getResource().getInternalId());
        assertFalse(again.isModified());
        assertFalse(sandbox.hasPendingChanges());
    }

    /**
     * Publish reads the assigned resources into the server's sandbox (loadRequirements) and gives a
     * summary task an assignment per resource below it at the resource's availability
     * (ProjectProcessor.insertTaskAssignments): the resource read keeps the availability saved in
     * its record.
     */
    @Test
    public void aResourceReadForThePublishKeepsItsAvailability() throws Throwable
    {
        logIn();
        LaborResource half = new LaborResource(sandbox);
        half.getPerson().initialize(sandbox, "Half");
        half.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        half.setOrganization(sandbox.getRootOrganization());
        half.setVersion(1);
        half.getBaseResource().getAvailableRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 0.5));
        half.getPerson().setDBstate(2);
        half.getPersonalResData().setDBstate(2);
        half.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), half);

        DomainConfig cfg = PSServlet.getConfigData("localhost." + new java.net.URL(admin.url).getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            ValidateRequirements requirements = server.getValidateRequirements(db);
            requirements.addIdTwo(half.getInternalId());
            server.loadRequirements(db, requirements, true);
            LaborResource read = server.getWorkingResources().findById(half.getInternalId());
            assertEquals(0.5, read.getDefaultUnits(), 1e-9);
        } finally {
            db.close2();
        }
    }

    /** A cost item published in the Cost Items tab, assigned as AssignDialog's Cost Items tab does, is saved and kept. */
    @Test
    public void aCostItemAssignmentIsSavedAndKept() throws Throwable
    {
        logIn();
        Cost cost = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        cost.setDBstate(2);
        cost.setVersion(1);
        sandbox.addCost(cost);
        long number = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), 4000, true);
        Cost published = new Cost(cost, true);
        published.setDBstate(2);
        sandbox.registerCost(published);
        CostProcessor.saveCost(published, number);
        CostProcessor.saveCost(cost, number);
        GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), number, true);

        Project project = newProject("Zeta");
        Task task = insert(project, null, "Build", 8 * 3600000L);
        NonLaborAssignment assigned = new NonLaborAssignment(sandbox, task, published);
        task.initAssignment(assigned);
        assigned.setRate(3.0 / TimeScale.day.getTickLength());
        assertTrue(save(project));
        long id = project.getInternalId();
        close(project);
        logIn();
        Task again = (Task) open(id, 1).getTaskList().get(0);
        NonLaborAssignment kept = (NonLaborAssignment) again.getNonLaborAssignments().next();
        assertEquals(published.getInternalId(), kept.getCost().getInternalId());
        // its Rate column shows the rate it was given (3 a day)
        assertEquals(3.0, kept.getRate() * TimeScale.day.getTickLength(), 1e-9);
        // the Cost Item Assignments form's Rate column shows the rate per the cost item's time scale
        assertSame(kept.getCost().getWorkTimeScale(), kept.getWorkTimeScale());
        assertNotNull(kept.getWorkTimeScale());
    }

    /**
     * A cost item assigned to a task (AssignDialog's Cost Items tab, no rate typed): the assignment
     * takes the cost item's default units a day over the task's working days, 2 a day for 2 days.
     */
    @Test
    public void aCostItemAssignedToATaskTakesItsDefaultUnitsADay() throws Throwable
    {
        logIn();
        Cost cost = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        cost.setDBstate(2);
        cost.setVersion(1);
        sandbox.addCost(cost);
        cost.setDefaultRate(2.0 / TimeScale.day.getTickLength());
        Task task = insert(newProject("Theta"), null, "Pour", 2 * TimeScale.day.getTickLength());
        NonLaborAssignment crane = new NonLaborAssignment(sandbox, task, cost);
        task.initAssignment(crane);
        assertEquals(2.0, crane.getRate() * TimeScale.day.getTickLength(), 1e-9);
        assertEquals(4.0, crane.getTotalWork(), 1e-9);
    }

    @Test
    public void aWorkPackageTaskIsSaved() throws Exception
    {
        logIn();
        Project project = newProject("Omega");
        Task wp = insert(project, null, "Package", DAY);
        Task sub = insert(project, wp, "Work", DAY);
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Arrays.asList(sub))));
        wp.setWorkPackageId("WP-1");
        assertTrue(save(project));
        long id = project.getInternalId();
        close(project);
        logIn();
        Task again = (Task) open(id, 1).getTaskList().get(0);
        assertTrue(again.isWorkPackage());
        assertEquals("WP-1", again.getWorkPackageId());
    }

    /**
     * A cost item assignment's Remaining Cost (Cost Item Assignments form) is its remaining units
     * at its cost item's rate cost: 2 a day for 2 days at $100 each gives $400.
     */
    @Test
    public void aCostItemAssignmentsRemainingCostIsItsUnitsAtTheCostItemsRate() throws Throwable
    {
        logIn();
        NonLaborAssignment crane = assignedCostItem("Iota", 100.0);
        assertEquals(400.0, sandbox.getNonLaborAssignmentFields().remainingCost.getData(sandbox, crane, (Slot) null).getDoubleValue(), 1e-6);
    }

    /**
     * The % Allocated formulas (remaining over available units) of a cost item assignment and of
     * a cost item, which Cost Utilization's Allocated rows show: 2 a day against the cost item's
     * 1 a day available is 200%; the cost item's row answers a value for the task's first day.
     */
    @Test
    public void theAllocatedPercentOfACostItemAndItsAssignmentHaveTheirFormula() throws Throwable
    {
        logIn();
        NonLaborAssignment crane = assignedCostItem("Iota2", 100.0);
        Slot day = new Slot(crane.getStart(), crane.getStart() + DAY);
        com.selsaza.psnext.fieldengine.Field asgAllocated = sandbox.getNonLaborAssignmentFields().allocatedPercent;
        assertEquals(2.0, asgAllocated.getData(sandbox, crane, day).getDoubleValue(), 1e-6);
        assertNotNull(sandbox.getCostFields().allocatedPercentField.getData(sandbox, crane.getCost(), day));
    }

    /**
     * Cost Utilization's Allocated row of a published cost item (its Remaining Units over a day)
     * reads the remaining work its published project stored in the server's profile: 2 a day on
     * the task's first day, after the project is saved and published and the client started anew.
     */
    @Test
    public void costUtilizationShowsAPublishedCostItemsUnitsADay() throws Throwable
    {
        logIn();
        Cost published = publishedCostItem();

        Project rho = newProject("Rho");
        Task lift = insert(rho, null, "Lift", 3 * TimeScale.day.getTickLength());
        NonLaborAssignment crane = new NonLaborAssignment(sandbox, lift, published);
        lift.initAssignment(crane);
        Slot day = new Slot(crane.getStart(), crane.getStart() + DAY);
        double aDay = new Assignment.RemainingDataProvider().getEffort(crane, day.getStart(), day.getEnd());
        assertTrue(save(rho));
        close(rho);
        // the profile read before the publish (as the Assign dialog's Pct Avail reads it) is read anew after it
        assertEquals(0.0, sandbox.getCostFields().remainingUnitsField.getData(sandbox, published, day).getDoubleValue(), 1e-6);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = nodes(rho.getInternalId(), 1);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        assertEquals(aDay, sandbox.getCostFields().remainingUnitsField.getData(sandbox, published, day).getDoubleValue(), 1e-6);

        logIn();
        Cost again = sandbox.getPublishedCosts().findById(published.getInternalId());
        assertEquals(2.0, aDay, 1e-6);
        assertEquals(aDay, sandbox.getCostFields().remainingUnitsField.getData(sandbox, again, day).getDoubleValue(), 1e-6);
    }

    /**
     * A project published again (as Save and Publish after Update Progress) takes its share of a
     * cost item's stored profile out before it adds it anew: Cost Utilization's Allocated row still
     * reads the 2 a day assigned against 1 a day available (200%), not twice that, after a restart.
     */
    @Test
    public void aCostItemsAllocatedIsCountedOnceWhenItsProjectIsPublishedAgain() throws Throwable
    {
        logIn();
        Cost published = publishedCostItem();
        Project harbor = newProject("Harbor Wall");
        Task lift = insert(harbor, null, "Lift", 3 * TimeScale.day.getTickLength());
        NonLaborAssignment crane = new NonLaborAssignment(sandbox, lift, published);
        lift.initAssignment(crane);
        Slot day = new Slot(crane.getStart(), crane.getStart() + DAY);
        assertTrue(save(harbor));
        close(harbor);
        PublishAction publish = new PublishAction(sandbox);
        for (int i = 0; i < 2; i++) {
            ExtIterator selected = nodes(harbor.getInternalId(), 1);
            assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        }

        logIn();
        Cost again = sandbox.getPublishedCosts().findById(published.getInternalId());
        assertEquals(2.0, sandbox.getCostFields().allocatedPercentField.getData(sandbox, again, day).getDoubleValue(), 1e-6);
    }

    /** a cost item (2 a day by default) saved and published in the Cost Items tab */
    Cost publishedCostItem() throws Throwable
    {
        Cost cost = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        cost.setDBstate(2);
        cost.setVersion(1);
        sandbox.addCost(cost);
        cost.setDefaultRate(2.0 / TimeScale.day.getTickLength());
        long number = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), 4000, true);
        Cost published = new Cost(cost, true);
        published.setDBstate(2);
        sandbox.registerCost(published);
        CostProcessor.saveCost(published, number);
        CostProcessor.saveCost(cost, number);
        GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getConnection(), number, true);
        return published;
    }

    /** a cost item (2 a day by default, at the given rate cost) assigned to a new 2-day task */
    NonLaborAssignment assignedCostItem(String project, double rateCost) throws Exception
    {
        Cost cost = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        cost.setDBstate(2);
        cost.setVersion(1);
        sandbox.addCost(cost);
        cost.setDefaultRate(2.0 / TimeScale.day.getTickLength());
        Cost.setRate(cost, sandbox.getEditDate(), rateCost, cost.getUnit());
        Task task = insert(newProject(project), null, "Pour", 2 * TimeScale.day.getTickLength());
        NonLaborAssignment crane = new NonLaborAssignment(sandbox, task, cost);
        task.initAssignment(crane);
        return crane;
    }

    static int count(ExtIterator iterator)
    {
        int n = 0;
        for (iterator.reset(); iterator.hasNext(); iterator.next())
            n++;
        return n;
    }

    /** SaveAsAction's command with the flags and version its dialog gives (flag 1: a new name) */
    boolean saveAs(Project project, int flags, int version) throws Exception
    {
        SaveAsAction saveAs = new SaveAsAction(sandbox, PLANNER);
        java.util.List args = new java.util.ArrayList();
        args.add(project);
        args.add(Integer.valueOf(flags));
        args.add(Integer.valueOf(version));
        return ((Boolean) saveAs.getCommand().execute(sandbox, saveAs, args, project)).booleanValue();
    }

    static ExtIterator nodes(long id, int version)
    {
        return new OneObjectExtIterator(new ProjectOpenSave(2, id, version));
    }

    /** the Active flag of the project's row, as the open dialog lists it */
    boolean isActive(long id, int version) throws Exception
    {
        return row(id, version).active;
    }

    /** the project's row as the open dialog and the project list read it */
    BasicProject row(long id, int version) throws Exception
    {
        ClientObjectLoader loader = new ClientObjectLoader(admin.session, BasicProject.class.getName(),
                Project.buildWhereClause(admin.session.getDBReqHeader().getMetaData(), id, version, false), false);
        loader.connect();
        BasicProject row = (BasicProject) loader.loadObject();
        loader.disconnect();
        return row;
    }
    /**
     * System > Project Validation Rules, Edit Mode: a rule whose one requirement (Project,
     * Id != "KX-0") applies to Publish only, kept with Save and leaving edit mode; the client then
     * logs in anew.
     */
    void saveKeelIdRule() throws Exception
    {
        logIn();
        ProjectValidationRule rule = new ProjectValidationRule("Keel Id Rule");
        // the rule dialog's Required Filter cell (FilterGridCellEditor) on the Project category
        FilterField filter = new FilterField(sandbox, 1, -1, 4, FieldDataOperator.getDefault());
        assertTrue(filter.tryParse(sandbox, sandbox.getProjectFieldListProvider(), "Id != \"KX-0\""));
        rule.getValidationItems().add(new WorkFlow.ValidationItem(filter, false, true));
        sandbox.getProjectValidationRules().insertSorted(rule);
        sandbox.storeValidationRules(true);
        sandbox.saveValidationRules();
        logIn();
    }

    /** A validation rule read in a new log-in shows its filter with the filter's field (Inspect). */
    @Test
    public void aValidationRuleReadInANewLogInKeepsItsFiltersField() throws Exception
    {
        saveKeelIdRule();
        ProjectValidationRule read = sandbox.getProjectValidationRules().findByName(new LocalizableString("Keel Id Rule"));
        assertEquals("Id != \"KX-0\"", ((WorkFlow.ValidationItem) read.getValidationItems().get(0)).getFilterField().toString());
    }

    /**
     * Save and Publish of a project held to a Publish-only rule is refused on the server, whose
     * copy of the sandbox holds the rules, with the rule's message; a project that meets it is
     * published.
     */
    @Test
    public void aPublishOnlyValidationRuleRefusesThePublishOfAProjectThatFailsIt() throws Exception
    {
        saveKeelIdRule();
        // the project's Validation Rule field names the rule (as a project type sets it)
        Project keel = newProject("Keel Works");
        keel.setId("KX-0");
        keel.setValidationRule("Keel Id Rule");
        Project hull = newProject("Hull Works");
        hull.setId("HW-1");
        hull.setValidationRule("Keel Id Rule");
        // SavePublishAction: a save whose flag 0x10 has the server publish the saved project
        assertEquals("The Project \"Keel Works\" does not meet the requirement \"Id != \"KX-0\"\".\n",
                ProjectProcessor.saveProject(admin.session, keel, 1, null, 0x10).getMessage());
        assertNull(row(keel.getInternalId(), 0));
        assertEquals("", ProjectProcessor.saveProject(admin.session, hull, 1, null, 0x10).getMessage());
        assertEquals("Hull Works", row(hull.getInternalId(), 0).toString());
    }

    /**
     * File > New > a project type whose Target/Data pairs (System > Types) set the Validation Rule
     * to the Publish-only rule: the new project, typed as NewAction.execute types it, is held to
     * that rule on Save and Publish.
     */
    @Test
    public void aNewProjectOfATypeIsHeldToTheTypesValidationRule() throws Exception
    {
        saveKeelIdRule();
        ProjectType type = new ProjectType("Keel Type", 1, 1L);
        type.addPair(new SettableType.FieldDataPair(sandbox.getField(1, 133), new FieldStringData(sandbox, "Keel Id Rule")));
        Project keel = newProject("Keel Works");
        keel.setSettableType(type, true);
        keel.setId("KX-0");
        // as the server's publish (ProjectProcessor) holds it to its rule
        ProjectValidationRule rule = keel.getWorkflow();
        assertNotNull(rule);
        try {
            rule.validate(keel, false, true);
            fail();
        } catch (WorkFlowException e) {
            assertEquals("The Project \"Keel Works\" does not meet the requirement \"Id != \"KX-0\"\".", e.getValue().toString());
        }
    }

    @Test
    public void trackingOptionsOfferTheTaskStartConstraintsAndAreSavedWithTheProject() throws Exception
    {
        logIn();
        Project project = newProject("Kappa");
        insert(project, null, "Survey", DAY);
        // TrackingOptionsDialog's estimated start choices: index 0 applies to 21, index 1 to 22
        assertEquals(sandbox.getTaskFields().startNoEarlierThan.getName(), sandbox.getTaskFields().primaryDateField.getName());
        assertEquals(sandbox.getTaskFields().mustStartOn.getName(), sandbox.getTaskFields().secondaryDateField.getName());
        project.getTrackingOptions().setEstimatedStartApplyTo(21);
        project.getTrackingOptions().setEarlySubmitDays(2);
        project.setModified();
        assertTrue(save(project));
        long id = project.getInternalId();
        logIn();
        Project again = open(id, 1);
        assertEquals(21, again.getTrackingOptions().getEstimatedStartApplyTo());
        assertEquals(2, again.getTrackingOptions().getEarlySubmitDays());
    }

    @Test
    public void aQuarterlyTrackingPeriodsPreviousDueDateIsOnePeriodBeforeItsNext() throws Exception
    {
        logIn();
        java.util.TimeZone tz = sandbox.getTimeZone();
        // a tracking period every 3 months on the 1st, started 7 months ago by the program's calendar
        com.selsaza.psnext.util.PlainDate start = new com.selsaza.psnext.util.PlainDate(tz);
        start.subtractMonths(7);
        TrackingOptions options = new TrackingOptions(start.getMillis());
        options.setUnit(2);
        options.setInterval(3);
        options.setDayOfMonth(1);
        long next = options.nextOccurrence(tz);
        com.selsaza.psnext.util.PlainDate previous = new com.selsaza.psnext.util.PlainDate(tz, next);
        previous.subtractMonths(3);
        // My Work's previous due date (OverviewContents) is the period before the upcoming one
        assertEquals(previous.getMillis(), options.previousOccurrence(tz));
        assertTrue(options.previousOccurrence(tz) < new com.selsaza.psnext.util.PlainDate(tz).getMillis());
    }

    @Test
    public void aManagerTypedInTheProjectRowIsKeptAndAnUnknownOneRefused() throws Exception
    {
        logIn();
        Project project = newProject("Lambda");
        com.selsaza.psnext.fieldengine.Field manager2 = sandbox.getSampleProject().manager2Field;
        String name = sandbox.getUserList().getUserById(2).getDisplayName2();
        // the Gantt grid's Manager2 column takes the typed display name
        manager2.putData(sandbox, project, name, (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldFormat) null);
        assertEquals(2, project.getManager2().getInternalId());
        assertEquals(name, manager2.getData(sandbox, project, null).toString());
        try {
            manager2.putData(sandbox, project, "Nobody", (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldFormat) null);
            fail("an unknown user is refused");
        } catch (com.selsaza.psnext.fieldengine.FieldPutDataException e) {
            assertTrue(e.getMessage().contains("Nobody"));
        }
        assertEquals(2, project.getManager2().getInternalId());
    }

    @Test
    public void theProjectRowShowsTheDurationOfItsTasks() throws Exception
    {
        logIn();
        Project project = newProject("Mu");
        Task a = insert(project, null, "A", 2 * DAY);
        Task b = insert(project, a, "B", 3 * DAY);
        new TaskLink(sandbox, a, b).setTasks(a, b);
        project.updateSchedule();
        // the Gantt grid reads each row's fields over the row's summary iterator
        com.selsaza.psnext.fieldengine.Field duration = sandbox.getSampleProject().getFieldById(65);
        com.selsaza.psnext.fieldengine.FieldData data = duration.getDataSafe(sandbox, project, null, project.getSummaryIterator(), null);
        long elapsed = ((com.selsaza.psnext.fieldengine.FieldDurationData) data).getDuration();
        assertEquals(project.getCalendar().getWorkingTime(a.getStart(), b.getFinish()), elapsed);
        assertTrue(elapsed > 0);
    }

    /**
     * Assign's Pct Avail (WorkSlotsPercentAvailField over the selected task's work slots) of a
     * resource fully used on the same days in a published project counts that project once: 0 %.
     */
    @Test
    public void aResourceFullyUsedInAPublishedProjectHasNoneAvailable() throws Throwable
    {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Dale", (Slot) null, (com.selsaza.psnext.fieldengine.FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = (LaborResource) sandbox.getWorkingResources().findById(rs.getInternalId());
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        com.selsaza.psnext.resourcemgr.ResourceMgr.publishResources(sandbox, working);
        logIn();
        Project omicron = newProject("Omicron");
        Task build = insert(omicron, null, "Build", 3 * DAY);
        build.initAssignment(new LaborAssignment(sandbox, build, (LaborResource) sandbox.getLaborResources().find(rs.getInternalId()), false));
        assertTrue(save(omicron));
        close(omicron);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = nodes(omicron.getInternalId(), 1);
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));

        logIn();
        Project pi = newProject("Pi");
        Task test = insert(pi, null, "Test", 3 * DAY);
        WorkSlotsPercentAvailField pctAvail = new WorkSlotsPercentAvailField(sandbox);
        pctAvail.slotList = new com.selsaza.psnext.framework.WorkSlotList();
        test.fillWorkSlots(pctAvail.slotList);
        LaborResource dale = (LaborResource) sandbox.getLaborResources().find(rs.getInternalId());
        sandbox.loadLaborResources(new OneObjectExtIterator(dale));
        assertEquals(0.0, pctAvail.fetchCached(sandbox, dale, null, false).getDoubleValue(), 1e-9);
    }
}
