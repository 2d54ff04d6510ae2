package com.selsaza.psnext.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Slot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XML export and import of a domain's users, as the Users tab's "Save As XML" and "Open XML" run
 * them (ExportXML with the users' section mask, ImportXML without its option dialog): the users
 * of one new domain written to a file, the file read into a second new domain on the same server,
 * and the users there after a new log-in. Both domains hold a token allocation, as an installed
 * licence leaves it.
 */
public class XMLExportImportTest {

    static final long USERS = 263L;

    static LoggedInClient admin;
    static String otherUrl;

    @BeforeClass
    public static void startDomains() throws Exception {
        admin = LoggedInClient.start("xmlexport");
        URL url = new URL(admin.url);
        PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext").getLicenseAllocation().setTokens(100);
        otherUrl = addDomain(url.getPort());
    }

    /**
     * A second new domain on the same server, reached under the loop-back address: its settings as
     * the first domain's with its own database, its tables made by the domain tool.
     */
    static String addDomain(int port) throws Exception {
        File config = new File(PSServlet.getConfigPath());
        String domain = "127.0.0.1." + port + ".psnext";
        String first = ".localhost." + port + ".psnext";
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(config)) {
            settings.load(in);
        }
        for (String name : new ArrayList<String>(settings.stringPropertyNames()))
            if (name.endsWith(first))
                settings.setProperty(name.substring(0, name.length() - first.length()) + "." + domain, settings.getProperty(name));
        settings.setProperty("Domain." + domain, domain);
        settings.setProperty("ServletURL." + domain, "127.0.0.1:" + port + "/psnext");
        settings.setProperty("JDBCURL." + domain, "jdbc:derby:" + new File(config.getParentFile(), "otherdb").getPath() + ";create=true");
        try (FileOutputStream out = new FileOutputStream(config)) {
            settings.store(out, null);
        }
        PSServlet.refreshDomainConfigObject(domain, null, false);
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        String result = DomainConfigPanel.createUpdateTables(configObject.getDomainObjects().findByDomain(domain), null);
        assertTrue(result, result.contains("*SUCCESSFUL*"));
        PSServlet.refreshDomainConfigObject(domain, null, false);
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
        return "http://127.0.0.1:" + port + "/psnext";
    }

    /** A user added as the Users grid adds one, saved as the grid saves it. */
    static void addUser(String loginId, String first, String last, String role) throws Throwable {
        Sandbox sandbox = admin.sandbox;
        new SysAdmin();
        SysAdmin.refreshLicenseInfo();
        User user = new User((Organization) sandbox.getOrganizationRoot());
        user.setDBstate(2);
        sandbox.registerUser(user, true);
        new User.LoginIDField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, loginId), (Slot) null, (FieldContext) null);
        new User.FirstNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, first), (Slot) null, (FieldContext) null);
        new User.LastNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, last), (Slot) null, (FieldContext) null);
        for (Object o : sandbox.getUserRoleList())
            if (role.equals(((UserRoleObject) o).getName()))
                user.setUserRole((UserRoleObject) o);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
    }

    /** Logs the administrator in to the second domain, in a new client. */
    static LoggedInClient.AdminSession logInToOther() throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        LoggedInClient.AdminSession session = new LoggedInClient.AdminSession(new URL(otherUrl));
        client.setSession(session);
        assertTrue(session.runLoginLoop());
        return session;
    }

    static User findUser(Sandbox sandbox, String loginId) {
        for (Object o : sandbox.getUsers().getSortedList())
            if (loginId.equals(((User) o).getLoginID()))
                return (User) o;
        return null;
    }

    @Test
    public void exportedUsersShowInAnotherDomain() throws Throwable {
        admin.logInAgain();
        addUser("amartin", "Anna", "Martin", "Team Member");
        addUser("bkhan", "Bilal", "Khan", "Project Manager");
        admin.exit();
        admin.logInAgain();
        File file = File.createTempFile("users", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), USERS).export(null, file.getPath(), USERS);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<LoginId>amartin</LoginId>") && xml.contains("<LoginId>bkhan</LoginId>"));

        LoggedInClient.AdminSession session = logInToOther();
        Sandbox other = session.getSandbox();
        // the administrator of the new domain has set the resource permissions of its organization
        Organization root = other.getRootOrganization();
        root.getResourceAcl().insertSorted(new AccessItem(3, Client.getUser().getPersonID()));
        ImportXML importer = new ImportXML(other, USERS);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), USERS, root.getName(), null, false, null, false, false));
        session.saveOnExit();

        other = logInToOther().getSandbox();
        User anna = findUser(other, "amartin");
        assertNotNull(anna);
        assertEquals("Martin, Anna", anna.getPersonName().getDisplayName());
        assertEquals("Khan, Bilal", findUser(other, "bkhan").getPersonName().getDisplayName());
    }
}
