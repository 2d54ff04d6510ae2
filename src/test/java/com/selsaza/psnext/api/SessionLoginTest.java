package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.servlet.PSServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * A caller of the Java API: a server runs in-process on a new embedded Derby database in a
 * temporary folder, its tables are made as in DomainTablesTest, and the application server's realm
 * knows the default administrator; a Session then logs in as him, lists the projects and logs out.
 */
public class SessionLoginTest {

    /** Starts a server with a realm holding psnextadmin/secret, makes its tables; returns its URL. */
    public static String startServerWithTables(String folder) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File dir = Files.createTempDirectory(folder).toFile();
        try (FileWriter realm = new FileWriter(new File(dir, "realm.properties"))) {
            realm.write("psnextadmin: secret, user\n");
        }
        File config = new File(dir, "PSServer.properties");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), config.getPath() });
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        String result = DomainConfigPanel.createUpdateTables(
                configObject.getDomainObjects().findByDomain("localhost." + port + ".psnext"), null);
        assertTrue(result, result.contains("*SUCCESSFUL*"));
        return "http://localhost:" + port + "/psnext";
    }

    @Test
    public void administratorLogsInListsProjectsAndLogsOut() throws Exception {
        Session session = new Session(startServerWithTables("apisession"));
        session.login("psnextadmin", "secret".toCharArray(), false);
        assertTrue(session.isLoggedIn());

        List projects = session.getProjectList(-1, 0);
        assertNotNull(projects);
        assertEquals(0, projects.size());

        session.logout();
        assertFalse(session.isLoggedIn());
    }
}
