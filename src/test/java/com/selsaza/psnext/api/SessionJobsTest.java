package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServlet;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API's log-in on a server started in-process with its tables
 * (SessionLoginTest.startServerWithTables), behind the licence check: the domain holds the token
 * allocation that a licence installed in it gives, enough for its users, so the check (in force)
 * lets the administrator in. The projects stored in the domain (project and access rows) are
 * listed to him. A refused log-in leaves the thread as it was, so the same Session, or another
 * one, logs in afterwards; only one Session is active in a thread, the others paused.
 */
public class SessionJobsTest {

    static String url;
    static String domain;

    @BeforeClass
    public static void startLicensedDomain() throws Exception {
        url = SessionLoginTest.startServerWithTables("apijobs");
        URL u = new URL(url);
        domain = u.getHost() + "." + u.getPort() + ".psnext";
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
    }

    /** A test that failed half way leaves no Session active in the thread for the next one. */
    @After
    public void releaseThread() {
        StaticContainer.releaseCurrentContainer();
    }

    /** Stores a working project the administrator (person 2) may read, as a saved project is stored. */
    static void storeProject(long internalId, String id, String name) throws Exception {
        DBConnParam db = PSServlet.getConfigData(domain).getDBReqHeader().getConnParam();
        try (Connection c = DriverManager.getConnection(db.getJdbcUrl(), db.getDbUser(), "");
                PreparedStatement project = c.prepareStatement(
                        "INSERT INTO \"psnext\".\"Project\" (\"InternalID\", \"Version\", \"IDVersion\", \"ID\", \"Name\", \"Active\") VALUES (?, 1, ?, ?, ?, '1')");
                PreparedStatement access = c.prepareStatement(
                        "INSERT INTO \"psnext\".\"ProjectAccess\" (\"ProjectID\", \"ProjectOrWPID\", \"ProjectVersion\", \"AccessorID\", \"AllowPlannerRead\") VALUES (?, ?, 1, 2, '1')")) {
            project.setLong(1, internalId);
            project.setLong(2, (internalId << 4) | 1);
            project.setString(3, id);
            project.setString(4, name);
            project.executeUpdate();
            access.setLong(1, internalId);
            access.setLong(2, internalId);
            access.executeUpdate();
        }
    }

    /** Job classifications (system data 5): a node removed without its children leaves them to its parent. */
    @Test
    public void removesAJobClassificationAndKeepsItsChildren() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        JobClassification root = (JobClassification) session.getSystemData(5);
        root.lock();
        JobClassification trades = root.addChild();
        trades.setStringField("Name", "Trades");
        trades.addChild().setStringField("Name", "Welders");
        root.save(true);
        trades.remove(false);
        assertNotNull("the child moves up to the parent", root.findChild("Welders"));
        root.findChild("Welders").remove(true);
        root.save(false);
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        root = (JobClassification) session.getSystemData(5);
        assertEquals(null, root.findChild("Trades"));
        assertEquals(null, root.findChild("Welders"));
        session.logout();
    }

    /** Calendars (system data 2): the list made for the session holds the sandbox's default calendar, which stays in it. */
    @Test
    public void listsTheDefaultCalendar() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        SystemCalendarList calendars = (SystemCalendarList) session.getSystemData(2);
        assertNotNull(calendars.getDefaultCalendar());
        try {
            calendars.remove(calendars.getDefaultCalendar());
            fail("the default calendar is not removed");
        } catch (InvalidParameterException e) {
            assertTrue(calendars.contains(calendars.getDefaultCalendar()));
        }
        session.logout();
    }

    /** A role name that no user role has is refused with a message that names it. */
    @Test
    public void refusesAUserRoleThatDoesNotExist() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        User admin = User.getUser("ADMIN", session);
        try {
            admin.setStringField("Access Rights Role", "Juggler");
            fail("no role is named Juggler");
        } catch (PSException e) {
            assertEquals("Juggler is not a valid user role", e.getMessage());
        }
        session.logout();
    }

    @Test
    public void readsTheDomainsProjects() throws Exception {
        storeProject(9001, "P-9001", "Bridge");
        storeProject(9002, "P-9002", "Tunnel");
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        TreeSet names = new TreeSet();
        for (Object project : session.getProjectList(-1, 1)) {
            names.add(project.toString());
        }
        assertEquals("[Bridge(P-9001), Tunnel(P-9002)]", names.toString());
        List one = session.getProjectList(9002, 1);
        assertEquals("[Tunnel(P-9002)]", one.toString());
        session.logout();
    }

    @Test
    public void logsInAgainAfterARefusedLogIn() throws Exception {
        Session session = new Session(url);
        try {
            session.login("psnextadmin", "wrong".toCharArray(), false);
            fail("a wrong password is refused");
        } catch (PSException e) {
            assertFalse(session.isLoggedIn());
        }
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertTrue(session.isLoggedIn());
        assertNotNull(session.getProjectList(-1, 1));
        session.logout();
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void oneActiveSessionInAThread() throws Exception {
        // AssignmentRecovery's two sessions: the first refused, the second logs in
        Session refused = new Session(url);
        try {
            refused.login("nobody", "secret".toCharArray(), false);
            fail("an unknown user is refused");
        } catch (PSException e) {
            assertFalse(refused.isLoggedIn());
        }
        Session first = new Session(url);
        first.login("psnextadmin", "secret".toCharArray(), false);

        Session second = new Session(url);
        try {
            second.login("psnextadmin", "secret".toCharArray(), false);
            fail("the first Session is active");
        } catch (PSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("single Session"));
        }
        first.pause();
        try {
            first.pause();
            fail("a paused Session is not paused again");
        } catch (PSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already paused"));
        }
        second.login("psnextadmin", "secret".toCharArray(), false);
        assertNotNull(second.getProjectList(-1, 1));
        second.logout();
        first.resume();
        try {
            first.resume();
            fail("a resumed Session is not resumed again");
        } catch (PSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("must first be paused"));
        }
        assertNotNull(first.getProjectList(-1, 1));
        first.logout();
    }
}
