package com.selsaza.psnext.client;

import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

/**
 * The offline session starts its own server (Jetty with PSServlet at /psnext/PSServlet) on a local
 * port, on the Derby database in its config folder, and brings that database's tables up to date
 * through the domain tool's path. Set up as a previous run leaves it: the client ini names the
 * config folder and the last session (ConfigPath, RS), and the offline database exists there.
 */
public class OfflineClientSessionTest {

    @Test
    public void startsLocalServerOnItsDatabase() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File home = Files.createTempDirectory("psnext-offline").toFile();
        System.setProperty("user.home", home.getPath());
        File config = new File(home, "offline");
        new File(home, ".psnext").mkdirs();
        Properties ini = new Properties();
        ini.setProperty("Mode", "offline");
        ini.setProperty("ConfigPath", config.getPath());
        ini.setProperty("RS", "-1");
        ini.setProperty("R", "admin");
        try (FileOutputStream out = new FileOutputStream(new File(home, ".psnext/client.ini"))) {
            ini.store(out, null);
        }
        String dbUrl = "jdbc:derby:" + new File(config, "offlinedb").getPath();
        DriverManager.getConnection(dbUrl + ";create=true").close();

        StaticContainer.createExclusiveContainer();
        new Client(null, null, false);
        OfflineClientSession session = new OfflineClientSession(new Client.StatusUI(), null, null, false, null, false);
        try {
            URL servlet = new URL(session.getServletURL());
            assertTrue(servlet.toString(), servlet.getPort() > 0);
            HttpURLConnection http = (HttpURLConnection) servlet.openConnection();
            assertTrue(http.getResponseCode() > 0);
            assertTrue(new File(config, "PSServer.properties").isFile());
            try (Connection db = DriverManager.getConnection(dbUrl);
                    ResultSet tables = db.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
                boolean found = false;
                while (tables.next()) {
                    found |= "NextAvailID".equalsIgnoreCase(tables.getString("TABLE_NAME"));
                }
                assertTrue("the offline database has no NextAvailID table", found);
            }
        } finally {
            session.stopEmbeddedServer();
        }
    }
}
