package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BaseAccessItem;
import com.selsaza.psnext.framework.DataAccessRightsTreeModel;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.RolesAccessPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.mywork.AddTaskGridDataModel;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.DeactivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Permission Roles: a role is named in the page's grid with the rights of the chosen category;
 * Currency Format: the default currency chosen is the default after a new log-in; Purge: a
 * deactivated project is listed with its ids.
 */
public class SetupOpenJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("setupopenjobs");
        Util.setClientMode(true);
    }

    @AfterClass
    public static void logOut() throws Exception {
        admin.exit();
    }

    static void restartClient() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
    }

    static PermRolesSetupPlugin openRolesPage(int categoryIndex) {
        PermRolesSetupPlugin page = new PermRolesSetupPlugin(new SetupComponent(), "ovrPermissionRoles");
        page.buildMenus();
        page.accessPanel.categoryCombo.setSelectedIndex(categoryIndex);
        return page;
    }

    @Test
    public void aRoleNamedInTheGridIsKeptWithTheRightsOfItsCategory() throws Throwable {
        PermRolesSetupPlugin page = openRolesPage(1);
        RolesAccessPanel.Cat project = (RolesAccessPanel.Cat) page.accessPanel.categoryCombo.getSelectedItem();
        assertEquals("AccessProjectBundle", project.bundleName);
        // the rights boxes are those of the category: the project manager's, not the portfolio folders'
        assertEquals("AccessProjectBundle", page.accessPanel.getBundleName());
        assertEquals(AccessControlManager.projectManager().bundleObjects.keySet(),
                page.accessPanel.bundleObjects.keySet());

        // edit mode: New adds a row whose name is typed in the grid
        page.onRemove();
        page.enterEditMode();
        page.getRolesModel().addRole(new PermRolesSetupItem.RoleItem("Role", 0L, page.accessPanel.getBundleName()));
        assertTrue(page.getAccessGrid().isCellEditable(0, 0));
        assertTrue(page.getRolesModel().setCellValue("Site leads", 0, 0));
        page.onApply();

        restartClient();
        PermRolesSetupPlugin again = openRolesPage(1);
        assertEquals(1, again.getRolesModel().getNumRows());
        assertEquals("Site leads", again.getRolesModel().getRole(0).getName());
    }

    /** A role's field rights copied (BaseAccessItem.copyFrom, as a copied role gets them) still name their field. */
    @Test
    public void aCopiedFieldRightKeepsItsField() {
        com.selsaza.psnext.fieldengine.Field name = admin.sandbox.getTaskFieldList().nameField;
        BaseAccessItem role = new BaseAccessItem();
        role.setFields(java.util.Collections.singletonList(name));
        BaseAccessItem copy = new BaseAccessItem();
        copy.copyFrom(role);
        assertSame(name, copy.getFields().get(0));
    }

    /** The User Roles page's data access tree: each top right is found at the row the tree shows it in. */
    @Test
    public void eachTopDataAccessRightIsFoundAtItsRow() {
        DataAccessRightsTreeModel model = new DataAccessRightsTreeModel();
        Object root = model.getRoot();
        for (int i = 0; i < model.getChildCount(root); i++)
            assertEquals(i, model.getIndexOfChild(root, model.getChild(root, i)));
    }

    /** The User Roles page's rights tree: each right, and each object right under its title, is found at its row. */
    @Test
    public void eachRightIsFoundAtItsRow() {
        Rights model = new Rights();
        Object root = model.getRoot();
        for (int i = 0; i < model.getChildCount(root); i++)
            assertEquals(i, model.getIndexOfChild(root, model.getChild(root, i)));
        Object title = model.getChild(root, model.getChildCount(root) - 1);
        for (int i = 0; i < model.getChildCount(title); i++)
            assertEquals(i, model.getIndexOfChild(title, model.getChild(title, i)));
    }

    @Test
    public void theDefaultCurrencyChosenIsTheDefaultInANewLogIn() throws Throwable {
        LinkedNodeList formats = admin.sandbox.getCostFormats();
        FieldCostData.costFormat pounds = null;
        for (Object format : formats)
            if ("Pounds".equals(((FieldCostData.costFormat) format).name))
                pounds = (FieldCostData.costFormat) format;

        // the Currency Format page: edit mode locks the list, the Default box flags the format
        CurrencySetup.setLocked(true);
        for (Object format : formats)
            ((FieldCostData.costFormat) format).preset = format == pounds;
        new CurrencySetup.CurrencyList(formats).save(true);

        restartClient();
        assertEquals("Pounds", admin.sandbox.getDefaultCostFormat().name);
    }

    @Test
    public void theDefaultCurrencyPickedOnThePageIsKeptWhenTheFormatsWereReadAnew() throws Throwable {
        CurrencySetup page = new CurrencySetup(new SetupComponent(), "ovrCurrencyFormat");
        page.buildMenus();
        // the formats are read anew after the page was built (as the log-in's snapshot or a
        // configuration export reads them): the sandbox's list holds copies of the page's formats
        LinkedNodeList copies = new LinkedNodeList();
        for (Object format : admin.sandbox.getCostFormats())
            copies.add(new FieldCostData.costFormat((FieldCostData.costFormat) format));
        admin.sandbox.applyCurrencyFormats(copies);

        // edit mode, the Default box: Pounds, then Save
        CurrencySetup.setLocked(true);
        for (int i = 0; i < page.defaultCombo.getItemCount(); i++)
            if ("Pounds".equals(((FieldCostData.costFormat) page.defaultCombo.getItemAt(i)).name))
                page.defaultCombo.setSelectedIndex(i);
        page.onApply();

        restartClient();
        assertEquals("Pounds", admin.sandbox.getDefaultCostFormat().name);
    }

    /** Planner: File > New, Save, Close, then File > Deactivate Projects. */
    static Project deactivatedProject(String name) throws Throwable {
        // the main window's workspaces (the planner commands look their providers up there)
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Sandbox sandbox = admin.sandbox;
        long planner = 4L;
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(planner, project);
        project.setName6(name);
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, planner));
        CloseAction close = new CloseAction(sandbox, planner);
        assertTrue(CloseAction.confirmClose(project, null, null, planner));
        close.getCommand().execute(sandbox, close, project, project);
        new DeactivateProjectAction(sandbox, planner).execute(sandbox, new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1)));
        return project;
    }

    /** The Purge page's row of a project: the inactive projects read with the columns of its column model. */
    static PurgeProject purgeRow(long id) throws Throwable {
        SetupGridColumnModel columns = new SetupGridColumnModel(AddTaskGridDataModel.createProjectFieldList(admin.sandbox).getFields());
        List fields = new ArrayList();
        for (int i = 0; i < columns.getFieldCount(); i++)
            fields.add(columns.getField(i));
        PurgeProject row = null;
        for (Object listed : ProjectProcessor.loadPurgeProjects(Client.getDBInterface(), Client.getSession(), fields))
            if (((PurgeProject) listed).getInternalId() == id)
                row = (PurgeProject) listed;
        return row;
    }

    /** What the page's Delete reads first (PurgePlugin.purgeProjects): the project's row, locked. */
    static PurgeProject lockedRow(long id) throws Throwable {
        ServletConnection connection = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBInterface(),
                PurgeProject.class.getName(), "WHERE " + ProjectTableDef.internalIdCol.getFullName(Client.getDatabase().getMetaData())
                        + " = " + id, true, null);
        PurgeProject row = (PurgeProject) PersistentObject.getNextRemoteRecord(connection);
        PersistentObject.endRemoteSelect(connection);
        return row;
    }

    @Test
    public void purgeListsADeactivatedProjectWithItsIds() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        Project project = deactivatedProject("Harbor");
        long id = project.getInternalId();
        PurgeProject row = purgeRow(id);
        row.applyUserData(sandbox);
        assertEquals(String.valueOf(id), ((FieldStringData) row.getFieldValue(sandbox.getProjectFields().internalIdField, sandbox)).getStringValue());
        // the Version column (its version field) of the Add Project Access and Purge rows
        assertEquals(Project.versionName(1), ((FieldStringData) row.getFieldValue(sandbox.getFields().versionField, sandbox)).getStringValue());
        // and of the planner's File > Open rows, a project without user data among them
        com.selsaza.psnext.framework.CombinedBasicProject listed = new com.selsaza.psnext.framework.CombinedBasicProject(project, false);
        new com.selsaza.psnext.framework.ProjectOutlineListBuilder(sandbox, null, null, 0, 0, 0).createProjectNode(listed);
        assertEquals(Project.versionName(1), ((FieldStringData) listed.getCachedValue(sandbox, com.selsaza.psnext.framework.ProjectOutlineListBuilder.getVersionStringField(sandbox, 1), null)).getStringValue());
    }

    @Test
    public void aPurgeAnsweredNoKeepsTheListedProjectInStepWithItsRow() throws Throwable {
        long id = deactivatedProject("Quay").getInternalId();
        PurgeProject listed = purgeRow(id);
        // Delete: the row read locked gives the listed project its lock
        PurgeProject locked = lockedRow(id);
        assertEquals(listed.getInternalVersion(), locked.getInternalVersion());
        listed.setInternalLock(locked.getInternalLock());
        listed.setSessionID(locked.getSessionID());
        // No: the listed project is saved unlocked
        Method unlock = PurgePlugin.class.getDeclaredMethod("unlockObjects", LinkedNodeList.class);
        unlock.setAccessible(true);
        LinkedNodeList rows = new LinkedNodeList();
        rows.add(listed);
        unlock.invoke(new PurgePlugin(admin.sandbox, new SetupComponent()), rows);
        // Delete again: the row is the version listed (no "a newer version exists")
        assertEquals(listed.getInternalVersion(), lockedRow(id).getInternalVersion());
    }

    @Test
    public void theDefaultCalendarStaysTheDefaultWhenAnImportReplacesIt() throws Exception {
        // File > Open XML with the calendars into a fresh domain: the imported schedule named as the
        // stored default takes its place, and the import's write gives the calendars their ids
        admin.sandbox.lockCalendars(true);
        WorkScheduleList calendars = admin.sandbox.getCalendars();
        WorkSchedule imported = new WorkSchedule(admin.sandbox.getTimeZone(), calendars.getDefaultSchedule().getName());
        calendars.addItem(imported, Boolean.FALSE, null);
        calendars.addItem(new WorkSchedule(admin.sandbox.getTimeZone(), "Early Shift"), Boolean.FALSE, null);
        admin.sandbox.saveStatuses(true);
        assertSame(imported, calendars.getDefaultSchedule());

        restartClient();
        calendars = admin.sandbox.getCalendars();
        assertEquals(2, calendars.size());
        assertSame(calendars.getByName(imported.getName()), calendars.getDefaultSchedule());
    }

    /** The Purge page reads its resources, joined to their labor resource's version (part of its key), with no failed internal check. */
    @Test
    public void thePurgeListOfResourcesIsReadWithNoFailedCheck() throws Exception {
        final List<Object> checks = new ArrayList<Object>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                checks.add(event.getThrowableInformation());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Method load = PurgePlugin.class.getDeclaredMethod("loadResources");
        load.setAccessible(true);
        // the log ErrorProcessing reports failed internal checks to
        Field field = ErrorProcessing.class.getDeclaredField("log");
        field.setAccessible(true);
        Log log = (Log) field.get(null);
        log.addAppender(appender);
        // outside client mode a failed check is logged at once (as on the server), not queued for a dialog
        Util.setClientMode(false);
        try {
            load.invoke(new PurgePlugin(admin.sandbox, new SetupComponent()));
        } finally {
            Util.setClientMode(true);
            log.removeAppender(appender);
        }
        assertEquals(0, checks.size());
    }

    @Test
    public void purgeCostAndTimeTrackingMessagesAreSentences() {
        // Purge: a project changed since the list was read is named, then the refresh line follows
        String stale = MessageFormat.format(PurgePlugin.bundle.getString("Project_0_ID_1_version1"), "Beta", "P2",
                Project.versionName(1)) + PurgePlugin.bundle.getString("_br_br_Please_refresh_PSNext");
        assertTrue(stale, stale.startsWith("A newer version of project Beta (ID P2, "));
        assertTrue(stale, stale.endsWith("<br><br>Please refresh the program and try again."));
        // Cost Item: deleting the Generic unit group; Time Tracking: a non-project id too long
        assertEquals("You cannot delete a default unit group.", CostPlugin.resourceBundle.getString("You_cannot_delete"));
        assertEquals("Non-project ids may not be longer than 8 characters.", MessageFormat.format(
                ExtResourceBundle.forBaseName("setup.TimeTrackingPanel").getString("Non_project_name_too_long"), "8"));
    }
}
