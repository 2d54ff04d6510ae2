/*
 * Integration tests against one server, started with tables once for the class, checking what the
 * sandbox loaders read from the domain's database. Before each test an administrator logs in
 * through an OnlineClientSession, and a new SandboxSnapshotProcessor becomes both the session's
 * sandbox and the current sandbox. Tests save organizations, cost items and labor resources
 * through the client-side processors, then read them back either by refreshing the client sandbox
 * or through a server sandbox copy opened on a Database connection of its own and closed in a
 * finally block. Further tests cover reloading organizations, the settings loaders, global field
 * titles and the project list.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the sandbox's loaders read: a client's sandbox takes in the organization tree of its server
 * on its initial refresh; a server sandbox reads the users, labor resources and cost items the
 * program stored in the domain's tables.
 */
public class SandboxLoadersTest {

    /**
     * Server address shared by all tests and set once in startServer.
     */
    static URL url;
    Client client;

    @BeforeClass
    public static void startServer() throws Exception {
        // startServerWithTables returns the server's address as a string.
        url = new URL(SessionLoginTest.startServerWithTables("sandboxloaders"));
    }

    /** Logs a client in as the domain's administrator and leaves what a passed licence check leaves. */
    @Before
    public void logIn() throws Exception {
        // Made before the client and session so both are created inside the container tearDown
        // clears.
        StaticContainer.createExclusiveContainer();
        client = new Client(null, null, false);
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, url, false, "psnextadmin",
                Enigma.encryptString("secret").toCharArray(), null, false);
        assertNotNull(session.login());
        client.session = session;
        // The sandbox installed here is also registered with Util.setCurrentSandbox, so code that
        // reads the current sandbox sees the same one the tests use.
        session.sandbox = new SandboxSnapshotProcessor();
        Util.setCurrentSandbox(session.sandbox);
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
    }

    /**
     * Resets the iterator before reading, so it can be passed in already used.
     */
    static List<Object> list(ExtIterator it) {
        List<Object> result = new ArrayList<Object>();
        for (it.reset(); it.hasNext();)
            result.add(it.next());
        return result;
    }

    @Test
    public void organizationsReachTheClientSandbox() throws Exception {
        // an organization below the domain's root, written as the organization setup writes it
        Organization sales = new Organization(null, Client.getNewIds(1), "Sales", "", 1L, "S", 0);
        // DB state 2, the same state later tests set on records that must be inserted.
        sales.setDBstate(2);
        LinkedNodeList added = new LinkedNodeList();
        added.add(sales);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), added, null);

        Sandbox sandbox = client.session.sandbox;
        // Refreshing reads the saved Sales back under the root with id 1; the child must belong to
        // this sandbox, checked by identity.
        sandbox.refreshData(true);
        Organization root = sandbox.getRootOrganization();
        assertNotNull(root);
        assertEquals(1L, root.getInternalId());
        BasicHierarchicalCategory child = root.getChildById(sales.getInternalId(), false);
        assertNotNull(child);
        assertEquals("Sales", child.getName());
        assertTrue(child.getSandbox() == sandbox);
    }

    @Test
    public void usersResourcesAndCostsReachAServerSandbox() throws Throwable {
        Sandbox sandbox = client.session.sandbox;
        sandbox.refreshData(true);
        Organization root = sandbox.getRootOrganization();
        // a cost item as the cost grid makes and saves it
        Cost travel = new Cost(root, sandbox, 1);
        travel.setDBstate(2);
        travel.setVersion(1);
        travel.setName(sandbox, "Travel");
        CostProcessor.saveCost(travel);
        // a labor resource as the API's Resource makes and saves it
        LaborResource ann = new LaborResource(sandbox);
        ann.getPerson().initialize(sandbox, "Ann");
        // Uses the default schedule of the client sandbox's work schedules.
        ann.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        ann.setOrganization(root);
        ann.setVersion(1);
        // a new resource: each of its records (person, personal data, base resource) is inserted
        ann.getPerson().setDBstate(2);
        ann.getPersonalResData().setDBstate(2);
        ann.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), ann);

        // The server-side config is found by the name built from the server's port.
        DomainConfig cfg = PSServlet.getConfigData("localhost." + url.getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            // The server copy is filled one part at a time by the load calls below.
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            server.loadUsers(db, null);
            // User id 2 must be present after loadUsers.
            assertNotNull(server.getUsers().findUser(2L));
            server.loadResources();
            LaborResource loaded = server.getWorkingResources().findById(ann.getInternalId());
            // A loaded resource may sit in the working or the published list; either passes.
            if (loaded == null)
                loaded = server.getPublishedResources().findById(ann.getInternalId());
            assertNotNull(loaded);
            assertEquals("Ann", loaded.getResourceName());
            server.loadCosts(db, null);
            Cost cost = server.getWorkingCosts().findById(travel.getInternalId());
            if (cost == null)
                cost = server.getPublishedCosts().findById(travel.getInternalId());
            assertNotNull(cost);
            assertEquals("Travel", cost.name());
        } finally {
            db.close2();
        }
    }

    @Test
    public void requirementsLoadTheUsersResourcesAndCostsAServerSandboxLacks() throws Throwable {
        Sandbox sandbox = client.session.sandbox;
        sandbox.refreshData(true);
        Organization root = sandbox.getRootOrganization();
        Cost travel = new Cost(root, sandbox, 1);
        travel.setDBstate(2);
        travel.setVersion(1);
        travel.setName(sandbox, "Hotel");
        CostProcessor.saveCost(travel);
        LaborResource bob = new LaborResource(sandbox);
        bob.getPerson().initialize(sandbox, "Bob");
        bob.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        bob.setOrganization(root);
        bob.setVersion(1);
        bob.getPerson().setDBstate(2);
        bob.getPersonalResData().setDBstate(2);
        bob.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), bob);

        DomainConfig cfg = PSServlet.getConfigData("localhost." + url.getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            // as a project's save collects them: the saving user, an assigned resource, a cost item
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            // The requirements come from the server sandbox itself; the three id kinds here are a
            // user, a resource and a cost item.
            ValidateRequirements requirements = server.getValidateRequirements(db);
            requirements.addIdOne(2L);
            requirements.addIdTwo(bob.getInternalId());
            requirements.addIdThree(travel.getInternalId());
            // One call loads all three, checked through the user cache and the working lists.
            server.loadRequirements(db, requirements, true);
            assertNotNull(server.getUsers().getCachedUserById(2L));
            assertNotNull(server.getWorkingResources().findById(bob.getInternalId()));
            assertNotNull(server.getWorkingCosts().findById(travel.getInternalId()));
            // what is loaded already is not read again
            int resources = server.getWorkingResources().size();
            server.loadPendingRequirements(db, requirements, true);
            assertEquals(resources, server.getWorkingResources().size());
        } finally {
            db.close2();
        }
    }

    @Test
    public void organizationsReadAgainIntoAServerSandboxKeepTheirRoot() throws Throwable {
        DomainConfig cfg = PSServlet.getConfigData("localhost." + url.getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            // Loaded twice: the root object and its child count must stay the same, so a second
            // load adds no duplicates.
            HCProcessor.loadOrganizations(db, server);
            Organization root = server.getRootOrganization();
            int children = root.getChildCount();
            HCProcessor.loadOrganizations(db, server);
            assertTrue(root == server.getRootOrganization());
            assertEquals(children, root.getChildCount());
            assertNotNull(server.findOrganization(1L));
        } finally {
            db.close2();
        }
    }

    @Test
    public void conversionsReadTheSettingsPreferencesAndFieldDefinitionsOfTheDatabase() throws Throwable {
        DomainConfig cfg = PSServlet.getConfigData("localhost." + url.getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            // A plain Sandbox; each loader is expected to replace its settings or preferences
            // object, checked by identity.
            Sandbox sandbox = new Sandbox();
            Object settings = sandbox.getSettings();
            sandbox.loadSettings(db);
            assertNotSame(settings, sandbox.getSettings());
            Object preferences = sandbox.getViewPreferences();
            sandbox.loadPreferences(db);
            assertNotSame(preferences, sandbox.getViewPreferences());
            sandbox.loadFieldData(db);
            // Loading field data leaves a setup version of zero or more.
            assertTrue(sandbox.getSetupData().getInternalVersion() >= 0);
        } finally {
            db.close2();
        }
    }

    @Test
    public void globalFieldsAreMadeWithTheirTitles() {
        Sandbox sandbox = new Sandbox();
        Global global = sandbox.getGlobal();
        // Global.initialize names each reference field by its title (ReferenceField.setTitle)
        Field currentOrganization = global.findTemplateField(sandbox, 7);
        assertNotNull(currentOrganization);
        assertTrue(list(global.getFields()).contains(currentOrganization));
        String title = ((DefaultField) currentOrganization).getTitle();
        assertEquals(MessageFormat.format(ExtResourceBundle.lookupApiString(Global.messages, "Current"),
                ExtResourceBundle.lookupApiString(FieldListProvider.resources, FieldListProvider.viewNameKeys[7])), title);
        // The field name is the same text as the title.
        assertEquals(title, ((DefaultField) currentOrganization).getFieldName());
    }

    @Test
    public void aNewProjectIsInThePlannersProjectList() throws Exception {
        Sandbox sandbox = client.session.sandbox;
        // NewAction.execute, up to its dialog
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        // Added under key 4; both getProjects(4) and the project list must then contain it.
        sandbox.addProject(4L, project);
        assertTrue(list(sandbox.getProjects(4L)).contains(project));
        assertTrue(list(sandbox.getProjectList().iterator()).contains(project));
    }
}
