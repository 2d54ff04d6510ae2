package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Util;

import com.selsaza.psnext.domainconfig.DomainObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API's project jobs behind the licence check (the domain's token allocation, as in
 * SessionJobsTest): after the log-in the session holds the domain's properties
 * (Client.refreshDomainLicense): on a domain with user passwords enabled (the domain tool's setting),
 * a project made through the API is saved and listed to the next session; a domain without them
 * refuses the project's save.
 */
public class ProjectJobsTest {

    static String url;
    static String domain;

    @BeforeClass
    public static void startLicensedDomain() throws Exception {
        url = SessionLoginTest.startServerWithTables("apiprojects");
        URL u = new URL(url);
        domain = u.getHost() + "." + u.getPort() + ".psnext";
    }

    /** The domain's user passwords setting, as the domain tool saves it and the server reloads it. */
    static void enableUserPasswords(String domain, boolean enabled) throws Exception {
        File config = new File(PSServlet.getConfigPath());
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(config)) {
            settings.load(in);
        }
        settings.setProperty(DomainObject.EnableUserPasswords + "." + domain, String.valueOf(enabled));
        try (FileOutputStream out = new FileOutputStream(config)) {
            settings.store(out, null);
        }
        PSServlet.refreshDomainConfigObject(domain, null, false);
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
    }

    @After
    public void releaseThread() {
        StaticContainer.releaseCurrentContainer();
    }

    @Test
    public void savesAProjectBehindTheDomainCheck() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertTrue(Client.isAuthenticated());
        // the project gets its creator's access, as the planner's NewAction gives a new project
        Project bridge = new Project("Bridge", "P-1", Project.VERSION_WORKING);
        // and starts today, as a project made in the planner does
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(new Date()), day.format(bridge.getDateField("Scheduled Start")));
        bridge.saveAs("Bridge", "P-1", Project.VERSION_WORKING);
        bridge.close();
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertTrue(session.getProjectList(-1, 1).toString().contains("Bridge(P-1)"));
        session.logout();
    }

    /** The API's own Client takes the working version's lock (as the client's open does), changes and saves it. */
    @Test
    public void opensAWorkingProjectLockedChangesAndSavesIt() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project quay = new Project("Quay", "P-3", Project.VERSION_WORKING);
        quay.saveAs("Quay", "P-3", Project.VERSION_WORKING);
        quay.close();
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project opened = (Project) session.getProjectList(Project.VERSION_WORKING, 2).stream()
                .filter(p -> p.toString().equals("Quay(P-3)")).findFirst().get();
        opened.open(false);
        assertTrue(opened.isLockedByCurrentUser());
        opened.setStringField("Name", "Quay North");
        opened.save();
        opened.close();
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertTrue(session.getProjectList(-1, 1).toString(), session.getProjectList(-1, 1).toString().contains("Quay North(P-3)"));
        session.logout();
    }

    /** A project opened with its lock and closed is no longer locked. */
    @Test
    public void closingALockedProjectReleasesItsLock() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project dock = new Project("Dock", "P-4", Project.VERSION_WORKING);
        dock.saveAs("Dock", "P-4", Project.VERSION_WORKING);
        dock.close();
        Project opened = (Project) session.getProjectList(Project.VERSION_WORKING, 2).stream()
                .filter(p -> p.toString().equals("Dock(P-4)")).findFirst().get();
        opened.open(false);
        assertTrue(opened.isLockedByCurrentUser());
        opened.close();
        Project listed = (Project) session.getProjectList(Project.VERSION_WORKING, 2).stream()
                .filter(p -> p.toString().equals("Dock(P-4)")).findFirst().get();
        assertFalse(listed.isLocked());
        session.logout();
    }

    /** A permission taken out of a project's permission list leaves the project's access list too. */
    @Test
    public void removesAPermissionFromAProject() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project pontoon = new Project("Pontoon", "P-5", Project.VERSION_WORKING);
        pontoon.saveAs("Pontoon", "P-5", Project.VERSION_WORKING);
        List permissions = pontoon.getProjectPermissions();
        int before = permissions.size();
        assertTrue(permissions.remove(permissions.get(0)));
        assertEquals(before - 1, pontoon.getProjectPermissions().size());
        pontoon.close();
        session.logout();
    }

    /** A permission the project already has is refused when added again; the message names its kind. */
    @Test
    public void refusesAPermissionTheProjectAlreadyHas() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project raft = new Project("Raft", "P-6", Project.VERSION_WORKING);
        raft.saveAs("Raft", "P-6", Project.VERSION_WORKING);
        List permissions = raft.getProjectPermissions();
        try {
            permissions.add(permissions.get(0));
            fail("the permission is in the list");
        } catch (InvalidParameterException e) {
            assertEquals("There is already a " + ProjectPermissionItem.class.getName() + " object", e.getMessage());
        }
        raft.close();
        session.logout();
    }

    @Test
    public void aDomainWithoutUserPasswordsRefusesTheProjectJobs() throws Exception {
        enableUserPasswords(domain, false);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertFalse(Client.isAuthenticated());
        Project tunnel = new Project("Tunnel", "P-2", Project.VERSION_WORKING);
        try {
            tunnel.saveAs("Tunnel", "P-2", Project.VERSION_WORKING);
            fail("the session is not authenticated");
        } catch (AccessException e) {
            assertFalse(session.getProjectList(-1, 1).toString().contains("Tunnel"));
        }
        session.logout();
    }

    @Test
    public void makesAResourceInAnOrganization() throws Exception {
        enableUserPasswords(domain, true);
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        // the resource's organization is its string field "Organization", not the organization reference
        String organization = Util.getSandbox().getRootOrganization().getName();
        Resource resource = new Resource(organization);
        assertEquals(organization, resource.getStringField("Organization"));
        session.logout();
    }
}
