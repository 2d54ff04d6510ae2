package com.selsaza.psnext.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.servlet.PSServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A caller of the Java API: a server runs in-process on a new embedded Derby database in a
 * temporary folder, its tables are made as in DomainTablesTest, and the application server's realm
 * knows the default administrator; a Session then logs in as him, and the licence check, in force,
 * refuses the session: a new domain holds no token allocation.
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
    public void administratorLogInStopsAtTheLicenceCheck() throws Exception {
        Session session = new Session(startServerWithTables("apisession"));
        try {
            session.login("psnextadmin", "secret".toCharArray(), false);
            fail("a new domain holds no licence: its token allocation is 0");
        } catch (PSException e) {
            // the server accepted the password; the client's licence check refused the session
            Throwable refusal = e.getCause();
            assertTrue(String.valueOf(refusal), refusal instanceof PSException
                    && refusal.getMessage().contains("Domain allocation"));
        }
        assertFalse(session.isLoggedIn());
    }
}
