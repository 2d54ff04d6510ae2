package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Going offline as the "Work Offline" toggle does (Client.goOffline): the offline database is filled
 * from the online sandbox (OfflineClientSession.synchronizeWithOnline: organizations, users, labor
 * resources, cost items, job classifications, skills, portfolio folders), the administrator keeps
 * the Super User's role offline, and a later offline start logs in to that data. The online server runs in its own process;
 * the client logs in through its log-in loop behind the licence check (LoggedInClient.AdminSession).
 * The synchronization shows its progress dialog, so these tests need a display (Xvfb).
 */
public class OfflineSyncTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    /** A client with a display (the synchronization's progress dialog) in batch mode, with a new home folder. */
    static void useNewHomeWithDisplay() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Util.setBatchMode(true);
        System.setProperty("user.home", Files.createTempDirectory("psnext-home").toFile().getPath());
    }

    /** The client logged in online through its log-in loop, past the licence check. */
    static Client loggedInAdmin(URL url) throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        LoggedInClient.AdminSession online = new LoggedInClient.AdminSession(url);
        OfflineSwitchTest.holdSession(client, "onlineSession", online);
        assertTrue(online.runLoginLoop());
        return client;
    }

    /** A cost item as the cost grid makes and saves it. */
    static Cost saveCost(Sandbox sandbox, String name) throws Throwable {
        Cost cost = new Cost(sandbox.getRootOrganization(), sandbox, 1);
        cost.setDBstate(2);
        cost.setVersion(1);
        cost.setName(sandbox, name);
        CostProcessor.saveCost(cost);
        return cost;
    }

    /** The server sandbox of the offline database (the embedded server's domain), with its organizations, users, resources and costs. */
    static Sandbox offlineDatabase() throws Throwable {
        DomainConfig cfg = PSServlet.getConfigData(OfflineClientSession.getDomainId());
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            HCProcessor.loadOrganizations(db, server);
            server.loadUsers(db, null);
            server.loadResources();
            server.loadCosts(db, null);
            return server;
        } finally {
            db.close2();
        }
    }

    static Cost findCost(Sandbox sandbox, long id) {
        Cost cost = sandbox.getWorkingCosts().findById(id);
        return cost != null ? cost : sandbox.getPublishedCosts().findById(id);
    }

    @Test
    public void goingOfflineFillsTheOfflineDatabaseFromTheOnlineSandbox() throws Throwable {
        useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlinesync");
        loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        // online data: an organization as the organization setup saves it, a user as the Users tab
        // saves one, a cost item, and a labor resource as the API's Resource saves it
        Organization sales = new Organization(null, Client.getNewIds(1), "Sales", "", 1L, "S", 0);
        sales.setDBstate(2);
        LinkedNodeList organizations = new LinkedNodeList();
        organizations.add(sales);
        sandbox.saveOrganizations(organizations, null);
        User anna = new User(sandbox.getRootOrganization());
        anna.setDBstate(2);
        sandbox.registerUser(anna, true);
        new User.LoginIDField(sandbox).putData(sandbox, anna, new FieldStringData(sandbox, "amartin"), (Slot) null, (FieldContext) null);
        new User.LastNameField(sandbox).putData(sandbox, anna, new FieldStringData(sandbox, "Martin"), (Slot) null, (FieldContext) null);
        LinkedNodeList users = new LinkedNodeList();
        users.add(anna);
        UserProcessor.saveUsers(Client.getDBReqHeader(), Client.getSessionData(), users);
        Cost travel = saveCost(sandbox, "Travel");
        LaborResource ann = new LaborResource(sandbox);
        ann.getPerson().initialize(sandbox, "Ann");
        ann.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        ann.setOrganization(sandbox.getRootOrganization());
        ann.setVersion(1);
        ann.getPerson().setDBstate(2);
        ann.getPersonalResData().setDBstate(2);
        ann.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), ann);

        // a new log-in; the Resources tab holds the resource
        Client client = loggedInAdmin(url);
        sandbox = Util.getSandbox();
        ann.setSandbox(sandbox);
        sandbox.addWorkingResource(ann);

        client.goOffline();
        assertTrue(Util.isOfflineMode());
        // the administrator keeps the Super User's role and its workspaces
        assertEquals(-1L, Client.getUser().getPerson().getUserRoleId());
        assertTrue(Client.getUser().getUserRole().getResolvedMenuItems().size() > 0);

        Sandbox offlineData = offlineDatabase();
        assertNotNull(offlineData.getUsers().findUser(anna.getInternalID()));
        assertNotNull(findCost(offlineData, travel.getInternalID()));
        LaborResource copied = offlineData.getWorkingResources().findById(ann.getInternalId());
        assertNotNull(copied);
        assertEquals("Ann", copied.getResourceName());

        // the user leaves the client offline; the next start logs in to the offline database
        OfflineClientSession offline = (OfflineClientSession) client.getPersistentSession();
        offline.saveOnExit();
        offline.stopEmbeddedServer();
        OfflineClientSession.flagLock.release();
        StaticContainer.createExclusiveContainer();
        new Client(null, null, false);
        OfflineClientSession restarted = new OfflineClientSession(new Client.StatusUI(), null, null, false, null, false);
        try {
            Client.getClient().setSession(restarted);
            assertTrue(restarted.runLoginLoop());
            Sandbox started = restarted.getSandbox();
            assertNotNull(started.getRootOrganization().getChildById(sales.getInternalId(), false));
            assertEquals("amartin", started.getUsers().getCachedUserById(anna.getInternalID()).getLoginID());
        } finally {
            restarted.stopEmbeddedServer();
        }
    }
}
