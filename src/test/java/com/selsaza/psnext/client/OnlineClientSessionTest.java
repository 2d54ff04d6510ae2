package com.selsaza.psnext.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ServletException;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The client's online session reaches the server over HTTP: a server started in this process on
 * an embedded Derby database in a new folder answers the session's startup request. Its new
 * domain has no tables yet, so the server's startup processor refuses the login (no usable domain
 * for the address the client sent, or a failure it reports back), and the session (headless, so
 * without dialogs) throws that answer rather than a connection error (HttpIOException).
 */
public class OnlineClientSessionTest {

    @Test
    public void loginReachesServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("psnext-client").toFile();
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        StaticContainer.createExclusiveContainer();
        URL url = new URL("http://localhost:" + port + "/psnext");
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, url, false, "admin",
                Enigma.encryptString("").toCharArray(), null, false);
        try {
            session.login();
            fail("a domain without tables must not log in");
        } catch (StartupDataProcessor.StartupException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("http://localhost:" + port + "/psnext/PSServlet"));
        } catch (ServletException e) {
            // the server's own failure answer, read back by the session's servlet connection
            assertTrue(e.getMessage(), e.getMessage().contains("Failure from server"));
        }
    }
}
