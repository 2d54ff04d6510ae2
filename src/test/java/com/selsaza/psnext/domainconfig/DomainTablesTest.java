package com.selsaza.psnext.domainconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The configuration utility's -updateTables run: the server runs in-process on a new embedded
 * Derby database in a temporary folder, and the utility asks it to create the domain's tables.
 */
public class DomainTablesTest {

    @Test
    public void updateTablesCreatesTheDomainTables() throws Exception {
        File dir = Files.createTempDirectory("domaintables").toFile();
        File config = new File(dir, "PSServer.properties");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), config.getPath() });

        DomainConfigObject configObject = new DomainConfigObject();
        String error = DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        assertTrue(error, error == null || error.isEmpty());
        DomainObject domain = configObject.getDomainObjects().findByDomain("localhost." + port + ".psnext");

        String result = DomainConfigPanel.createUpdateTables(domain, null);
        assertFalse(result, result.startsWith("ERROR"));
        assertTrue(result, result.contains("*SUCCESSFUL*"));

        Set<String> tables = new HashSet<String>();
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + new File(dir, "psnextdb").getPath(), "psnext", "psnext");
                ResultSet rs = c.getMetaData().getTables(null, "psnext", "%", new String[] { "TABLE" })) {
            while (rs.next())
                tables.add(rs.getString("TABLE_NAME"));
        }
        for (String t : new String[] { "NextAvailID", "Organization", "User", "Person", "Project", "Task", "SetUp" })
            assertTrue(t + " in " + tables, tables.contains(t));

        // the new domain's stored user roles hold the built-in roles, the administrator's Super User (-1) among them
        com.selsaza.psnext.dbinterface.DBReqHeader h = com.selsaza.psnext.servlet.PSServlet
                .getConfigData("localhost." + port + ".psnext").getDBReqHeader();
        com.selsaza.psnext.framework.Sandbox.PersistentUserRoleList roles = new com.selsaza.psnext.framework.Sandbox.PersistentUserRoleList();
        roles.load(new com.selsaza.psnext.dbinterface.Database(h.getConnParam(), h.getMetaData(), h.getTimeout()));
        assertTrue(roles.getItems().findByInternalId(-1L) != null);
    }

    /** Saving the configuration into a file that is not there yet (the server's write request) writes it. */
    @Test
    public void savingIntoAMissingFileWritesIt() throws Exception {
        File file = new File(Files.createTempDirectory("domainsave").toFile(), "PSServer.properties");
        assertEquals(0, DomainConfigStatics.writeFileWithBackup(file.getPath(), "a=1".getBytes("UTF-8"), "PSServerproperties.bak"));
        assertEquals("a=1", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
