package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.Util;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/**
 * A change the user makes offline goes back to the server when the client goes online again
 * (Client.goOnline, the "Work Online" toggle): the user's options changed in the offline session
 * are saved to the online server. Set up as in OfflineSwitchTest: the online server in its own
 * process, the client logged in behind the licence check, then switched to offline.
 */
public class OfflineSyncBackTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void optionsChangedOfflineReachTheServer() throws Throwable {
        OfflineSwitchTest.useNewHome();
        URL url = OfflineSwitchTest.startServer("offlinesyncback");
        OnlineClientSession online = OfflineSwitchTest.loggedInClient(url);
        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);

        // offline, the user changes an option (the performance audit level of the global options)
        int before = offline.getUserOptions().getGlobalUserOptions().getViewMode();
        offline.getUserOptions().getGlobalUserOptions().setViewMode(before == 2 ? 0 : 2);
        int changed = offline.getUserOptions().getGlobalUserOptions().getViewMode();

        assertSame(online, Client.getClient().goOnline());
        assertFalse(Util.isOfflineMode());
        offline.stopEmbeddedServer();

        // a new log-in to the server reads the option back
        OnlineClientSession check = new OnlineClientSession(new Client.StatusUI(), null, url, false, "psnextadmin",
                Enigma.encryptString("secret").toCharArray(), null, false);
        StartupDataProcessor startup = check.login();
        assertNotNull(startup);
        ((StartupDataProcessor.LoggingInUser) check.getUser()).loadUserOptions();
        assertEquals(changed, check.getUser().getUserOptions().getGlobalUserOptions().getViewMode());
    }

    /** The project names a session's planner lists (the Synchronize dialog's grids, ProjectOutlineListBuilder). */
    static Set<String> plannerProjects(ClientSession session) {
        TreeSet<String> names = new TreeSet<String>();
        for (Object project : session.getHierarchyManager().loadPlannerProjectHierarchy(session, "AllowPlannerRead", -5000, 0,
                null, false, false))
            names.add(((BasicProject) project).getName());
        return names;
    }

    /**
     * The Synchronize dialog lists the online projects and the offline ones side by side: each list
     * is read from its own session's database, whichever session is active.
     */
    @Test
    public void eachSessionListsTheProjectsOfItsOwnDatabase() throws Throwable {
        OfflineSwitchTest.useNewHome();
        URL url = OfflineSwitchTest.startServer("offlineprojects");
        OnlineClientSession online = OfflineSwitchTest.loggedInClient(url);
        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);
        try {
            // a project checked out to the offline database (its project and access rows)
            DBConnParam db = PSServlet.getConfigData(OfflineClientSession.getDomainId()).getDBReqHeader().getConnParam();
            try (Connection c = DriverManager.getConnection(db.getJdbcUrl(), db.getDbUser(), "");
                    PreparedStatement project = c.prepareStatement(
                            "INSERT INTO \"psnext\".\"Project\" (\"InternalID\", \"Version\", \"IDVersion\", \"ID\", \"Name\", \"Active\") VALUES (9101, 1, ?, 'H-1', 'Harbor', '1')");
                    PreparedStatement access = c.prepareStatement(
                            "INSERT INTO \"psnext\".\"ProjectAccess\" (\"ProjectID\", \"ProjectOrWPID\", \"ProjectVersion\", \"AccessorID\", \"AllowPlannerRead\") VALUES (9101, 9101, 1, ?, '1')")) {
                project.setLong(1, (9101L << 4) | 1);
                project.executeUpdate();
                access.setLong(1, offline.getUser().getPersonID());
                access.executeUpdate();
            }
            assertTrue(plannerProjects(offline).contains("Harbor"));
            assertFalse(plannerProjects(online).contains("Harbor"));
        } finally {
            offline.stopEmbeddedServer();
        }
    }
}
