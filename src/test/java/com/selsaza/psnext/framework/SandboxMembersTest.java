package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.ConfigItemsTree;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Members of the sandbox that their callers call for a result or an effect do that work: the
 * timesheet's savePreferences writes the user options, the users tab's "don't save" gives back the
 * user's lock, the canned report dialog's project list reads the projects of a status, a cost item not
 * saved gives back its lock, the types page's Apply writes the field definitions with the types, the
 * default permissions page's Save writes the named ACLs, the API's table lookups are written and
 * released, the Solutions page's formula edit holds the field definitions until it is kept or dropped,
 * and a server sandbox writes its view definitions for a conversion and reads the setup for a backup.
 */
public class SandboxMembersTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("sandboxmembers");
        // as the client's frame runs (Util.isClient: the locks held are this client's)
        Util.setClientMode(true);
    }

    /** A new log-in against the same server, as a restarted client makes it. */
    static void logInAgain() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clear() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    /** A view's unique id field asks the server for a new id with the client sandbox's request header. */
    @Test
    public void viewUniqueIdComesFromTheServerWithTheLoginRequestHeader() throws Exception {
        assertSame(Client.getDBReqHeader(), admin.sandbox.getRequestHeader());
        assertSame(Client.getDBReqHeader(), admin.sandbox.getContext());
        ViewDefinition.UniqueInternalIDField field = new ViewDefinition.UniqueInternalIDField();
        double first = ((FieldDoubleData) field.fetchData(admin.sandbox, null, null)).getDoubleValue();
        double second = ((FieldDoubleData) field.fetchData(admin.sandbox, null, null)).getDoubleValue();
        assertTrue(first > 0 && second > first);
    }

    @Test
    public void savedPreferencesAreReadInANewLogIn() throws Exception {
        LayoutItemMap map = new LayoutItemMap();
        CargoLayoutItem costs = new CargoLayoutItem(-1, 8L);
        costs.setName("Kept costs");
        map.put(Client.getTabTitle(8L), costs);
        admin.getUser().getUserOptions().setLayoutItemMap(map);
        // TimesheetPlugin.reload(true, ...), no exit
        admin.sandbox.savePreferences();

        logInAgain();
        assertEquals("Kept costs", admin.getUser().getUserOptions().getLayoutItemMap().get(Client.getTabTitle(8L)).getName());
    }

    @Test
    public void revertedUserIsNoLongerLocked() throws Throwable {
        User user = null;
        for (Object o : admin.sandbox.getUserList().getSortedList())
            if ("psnextadmin".equals(((User) o).getLoginID()))
                user = (User) o;
        long adminId = Client.getUser().getPersonID();
        int held = UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size();
        assertNotNull(UserProcessor.lockUser(Client.getDBReqHeader(), Client.getSessionData(), user));
        assertEquals(held + 1, UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size());

        // UserProcessor.confirmSaveOnExit, answered "No"
        admin.sandbox.revertUser(user);
        assertEquals(held, UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size());
    }

    @Test
    public void projectListOfTheCannedReportDialogHoldsTheProjectsOfAStatus() throws Exception {
        long planner = 4L;
        Sandbox sandbox = admin.sandbox;
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(planner, project);
        project.setName6("Listed");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, planner));

        sandbox.loadProjects(0);
        assertTrue(holds(sandbox, project.getInternalId()));
        sandbox.loadProjects(1);
        assertFalse(holds(sandbox, project.getInternalId()));
    }

    private static boolean holds(Sandbox sandbox, long projectId) {
        for (Object o : sandbox.projectSet)
            if (((BasicProject) o).getInternalId() == projectId)
                return true;
        return false;
    }

    @Test
    public void defaultPermissionsSavedAreReadInANewLogIn() throws Exception {
        // DefaultPermissionsPanel: the Projects button's dialog, then Save (onDiscard)
        admin.sandbox.getNamedACLs().getNamedAcl("AccessResourceBundle").getAcl()
                .addItem(new AccessItem(3, Client.getUser().getPersonID(), 65535L));
        admin.sandbox.setTracking(true);
        admin.sandbox.revertChanges();
        assertFalse(admin.sandbox.getAccessSetup().isLockedByCurrentUser());

        logInAgain();
        AccessControlList acl = admin.sandbox.getNamedACLs().getNamedAcl("AccessResourceBundle").getAcl();
        assertNotNull(acl.findItem(new AccessItem(3, Client.getUser().getPersonID(), 0L)));
    }

    @Test
    public void tableLookupsAreSavedAndReleasedAsTheApiDoes() throws Exception {
        Sandbox sandbox = admin.sandbox;
        sandbox.getMatrixLookupList();
        // SystemDataList.lock: the table lookups and the field definitions they are locked with
        sandbox.loadCategories(4456448L, 4456448L, 0, false);
        assertTrue(sandbox.getTableLookupCategory().isLockedByCurrentUser());
        int version = sandbox.getMatrixLookupList().getInternalVersion();
        // SystemTableLookupList.save(true): written, the locks kept
        sandbox.saveTableLookups(true);
        sandbox.saveFields(true);
        assertTrue(sandbox.getMatrixLookupList().getInternalVersion() > version);
        assertTrue(sandbox.getTableLookupCategory().isLockedByCurrentUser());
        assertTrue(sandbox.getFieldsLock().isLockedByCurrentUser());
        // SystemTableLookupList.unlock
        sandbox.releaseTableLookups(false);
        sandbox.releaseCategories(false);
        assertFalse(sandbox.getMatrixLookupList().isLockedByCurrentUser());
        assertFalse(sandbox.getTagSetup().isLockedByCurrentUser());
    }

    @Test
    public void costItemNotSavedOnLeavingIsNoLongerLocked() throws Throwable {
        Sandbox sb = admin.sandbox;
        Cost cost = new Cost(sb.getRootOrganization(), sb, 2);
        cost.setDBstate(2);
        cost.setVersion(1);
        sb.addCost(cost);
        sb.getCostFields().descriptionField.putData(sb, cost, "Taxi", (Slot) null, (FieldFormat) null);
        CostProcessor.saveCost(cost);
        long adminId = Client.getUser().getPersonID();
        int held = UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size();
        // the grid locks the item for an edit
        cost.setMyLock(true);
        assertEquals(held + 1, UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size());

        // CostProcessor's question on leaving, answered "No"
        sb.unlockItem(cost);
        assertEquals(held, UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).size());
    }

    @Test
    public void viewDefinitionsWrittenOnTheServerAreReadForABackup() throws Exception {
        DBReqHeader header = PSServlet.getConfigData(Client.getDBReqHeader().getConnParam().getDomainPath()).getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            // a conversion's server sandbox (ViewDefinition.convertTo25) writes its view definitions
            Sandbox converted = new Sandbox();
            converted.loadForConversion(db);
            converted.getViewDefinitions().insertSorted(new ViewDefinition(1, "Budget view", "BudgetView"));
            converted.saveViewDefinitions(db, new SessionData(1L), null);

            // ConfigureServerProcessor's backup and restore read the database's setup
            Sandbox backup = new Sandbox();
            backup.readFromDatabase(db);
            assertNotNull(backup.getViewDefinitions().getByName("Budget view"));
            Sandbox restore = new Sandbox();
            restore.readFromBackup(db);
            assertNotNull(restore.getViewDefinitions().getByName("Budget view"));
        } finally {
            db.close2();
        }
    }

    @Test
    public void solutionsFormulaEditHoldsTheFieldDefinitionsUntilReleased() throws Exception {
        Sandbox sandbox = admin.sandbox;
        PersistentFieldDefinitions definitions = sandbox.getTagSetup();
        // SolutionSetup's formula button
        sandbox.acquireLock(262144L);
        assertTrue(sandbox.getLockInfo().isLockedByCurrentUser());
        assertTrue(definitions.isLockedByCurrentUser());
        // SolutionsPlugin.reloadSolutions(false): the edit is dropped
        sandbox.releaseLock(false);
        assertFalse(sandbox.getLockInfo().isLockedByCurrentUser());
        assertFalse(definitions.isLockedByCurrentUser());

        sandbox.acquireLock(262144L);
        int version = definitions.getInternalVersion();
        // SolutionsPlugin.reloadSolutions(true): the edit is kept
        sandbox.releaseLock(true);
        assertTrue(definitions.getInternalVersion() > version);
        assertFalse(definitions.isLockedByCurrentUser());
    }

    @Test
    public void typesApplyWritesTheFieldDefinitions() throws Exception {
        Sandbox sandbox = admin.sandbox;
        PersistentFieldDefinitions definitions = sandbox.getTagSetup();
        int version = definitions.getInternalVersion();
        // TypePlugin.commitTypes(true)
        sandbox.commitFields(true);
        assertTrue(definitions.getInternalVersion() > version);
        assertFalse(definitions.isLockedByCurrentUser());
    }

    @Test
    public void wholeConfigurationIsReadBackAndResolved() throws Throwable {
        Util.setCurrentSandbox(admin.sandbox);
        // System > File > Save As XML with the whole configuration checked
        ConfigItems written = new ConfigItems();
        for (Enumeration e = ((DefaultMutableTreeNode) written.getTree().getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            Object data = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (data instanceof ConfigItemsTree.NodeData)
                ((ConfigItemsTree.NodeData) data).setSelected(true);
        }
        File file = File.createTempFile("whole", ".cfg");
        written.writeFile(file.getPath());

        // File > Open XML: every section is read (Formatting, tag 32, holds the field data prototypes
        // copied for each value), then resolved into the import's sandbox, forms included
        ConfigItems read = new ConfigItems(file.getPath());
        Set<Integer> sections = new HashSet<Integer>();
        for (Enumeration e = ((DefaultMutableTreeNode) read.getTree().getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            Object data = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (data instanceof ConfigItemsTree.NodeData && ((ConfigItemsTree.NodeData) data).isTag())
                sections.add(((ConfigItems.Tag) ((ConfigItemsTree.NodeData) data).getItem()).tagId);
        }
        assertTrue(sections.toString(), sections.contains(32));
        read.applyTree(true, ResolveMode.BY_NAME, UnresolvableMode.KEEP);
        assertSame(admin.sandbox, Util.getSandbox());
    }
}
