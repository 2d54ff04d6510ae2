package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.framework.SandboxSnapshotProcessor;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * The online client switches to offline (Client.switchToOffline, as the "Work Offline" action's
 * toggle does): the offline session starts its embedded server on a new Derby database in the
 * user's folder, the domain tool's path makes its tables, the client's settings name that folder
 * and the online log-in (ConfigPath, R, RS, RD), and the session logs in to it. A later start in
 * offline mode then logs in to that prepared folder. The online server runs in its own process, as
 * it does for a user. The test begins behind the licence check: the online session has logged in to
 * the server and the client holds it as a passed log-in leaves it.
 */
public class OfflineSwitchTest {

    static Process server;

    /** Starts PSServer in its own process on a new folder, with a realm and the domain's tables. */
    static URL startServer(String folder) throws Exception {
        return startServer(folder, new Properties());
    }

    /**
     * Starts PSServer in its own process on a new folder, with a realm and the domain's tables made
     * by the domain tool; the given settings of the domain (names without the domain's suffix, {dir}
     * for the folder) are added to the settings file the server writes, before its servlet starts.
     */
    static URL startServer(String folder, Properties domainSettings) throws Exception {
        File dir = Files.createTempDirectory(folder).toFile();
        try (FileWriter realm = new FileWriter(new File(dir, "realm.properties"))) {
            realm.write("psnextadmin: secret, user\n");
        }
        File config = new File(dir, "PSServer.properties");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", classPath, "com.selsaza.psnext.servlet.PSServer", "-port", String.valueOf(port), config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        for (int i = 0; i < 120 && !config.isFile(); i++)
            Thread.sleep(250);
        Thread.sleep(250);
        if (!domainSettings.isEmpty()) {
            Properties settings = new Properties();
            try (FileInputStream in = new FileInputStream(config)) {
                settings.load(in);
            }
            for (String name : domainSettings.stringPropertyNames())
                settings.setProperty(name + ".localhost." + port + ".psnext", domainSettings.getProperty(name).replace("{dir}", dir.getPath()));
            try (FileOutputStream out = new FileOutputStream(config)) {
                settings.store(out, null);
            }
        }
        URL url = new URL("http://localhost:" + port + "/psnext");
        for (int i = 0; i < 120; i++) {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url + "/PSServlet").openConnection();
                if (http.getResponseCode() > 0)
                    break;
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(500);
        }
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        String result = DomainConfigPanel.createUpdateTables(
                configObject.getDomainObjects().findByDomain("localhost." + port + ".psnext"), null);
        assertTrue(result, result.contains("*SUCCESSFUL*"));
        return url;
    }

    /** The client logged in online as a passed log-in leaves it: its online and active session. */
    static OnlineClientSession loggedInClient(URL url) throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        OnlineClientSession online = new OnlineClientSession(new Client.StatusUI(), null, url, false, "psnextadmin",
                Enigma.encryptString("secret").toCharArray(), null, false);
        assertNotNull("the server accepts the log-in", online.login());
        holdSession(client, "onlineSession", online);
        // the rest of the log-in loop: the sandbox read from the server, the user's options
        online.sandbox = new SandboxSnapshotProcessor();
        Util.setCurrentSandbox(online.sandbox);
        online.getUser().setSandbox(online.sandbox);
        online.sandbox.initialize();
        ((StartupDataProcessor.LoggingInUser) online.getUser()).loadUserOptions();
        online.sessionLoaded = true;
        return online;
    }

    /** The client holds the session as its online or offline one (the field its constructor sets), and makes it active. */
    static void holdSession(Client client, String field, PersistentClientSession session) throws Exception {
        Field held = Client.class.getDeclaredField(field);
        held.setAccessible(true);
        held.set(client, session);
        client.setSession(session);
    }

    /** A client without its window (as a batch client runs it), with a new home folder. */
    static void useNewHome() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Util.setBatchMode(true);
        File home = Files.createTempDirectory("psnext-home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void stopServer() {
        if (server != null)
            server.destroy();
    }

    @Test
    public void switchPreparesOfflineSessionThatStarts() throws Throwable {
        useNewHome();
        OnlineClientSession online = loggedInClient(startServer("offlineswitch"));

        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);
        assertTrue(offline.isSessionLoaded());
        assertTrue(Util.isOfflineMode());
        assertEquals(OfflineClientSession.getDomainId(), offline.getDBReqHeader().getConnParam().getDomainPath());
        assertEquals("psnextadmin", offline.getUser().getLoginID());

        Properties ini = Util.getClientProperties();
        assertEquals("psnextadmin", ini.getProperty("R"));
        assertEquals(String.valueOf(-online.getSessionID()), ini.getProperty("RS"));
        assertEquals(online.getDBReqHeader().getConnParam().getDomainPath(), ini.getProperty("RD"));
        File folder = new File(ini.getProperty("ConfigPath"));
        assertTrue(new File(folder, "offlinedb").isDirectory());
        assertTrue(new File(folder, "flagFile").isFile());

        // the user leaves the client offline: the next start is an offline one
        offline.saveOnExit();
        offline.stopEmbeddedServer();
        OfflineClientSession.flagLock.release(); // as the end of the process does
        assertEquals("offline", Util.getIniProperties().getProperty("Mode"));

        StaticContainer.createExclusiveContainer();
        new Client(null, null, false);
        OfflineClientSession restarted = new OfflineClientSession(new Client.StatusUI(), null, null, false, null, false);
        try {
            Client.getClient().setSession(restarted);
            assertTrue(restarted.runLoginLoop());
            assertEquals("psnextadmin", restarted.getUser().getLoginID());
            assertEquals(OfflineClientSession.getDomainId(), restarted.getDBReqHeader().getConnParam().getDomainPath());
        } finally {
            restarted.stopEmbeddedServer();
        }
    }

    /**
     * File > Synchronize > Check Out: the client's offline session (Client.getOfflineSession) logs
     * in to the embedded server, and SynchDialog's commit makes it the active session; its user
     * works on the session's sandbox, so no internal check fails ("Sandbox should not be null for User").
     */
    @Test
    public void theOfflineSessionOfACheckOutHoldsItsUserOnItsSandbox() throws Throwable {
        useNewHome();
        loggedInClient(startServer("offlinecheckout"));
        OfflineClientSession offline = null;
        try {
            offline = (OfflineClientSession) Client.getClient().getOfflineSession();
            // the failed checks ErrorProcessing reports (its embedded server's start set the logging up anew)
            final StringBuilder reported = new StringBuilder();
            Logger.getRootLogger().addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    if (event.getLoggerName().equals(ErrorProcessing.class.getName()))
                        reported.append(event.getRenderedMessage());
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            Client.getClient().setPersistentSession(offline);
            java.awt.EventQueue.invokeAndWait(() -> { }); // the report is logged on the event thread
            assertEquals("", reported.toString());
            assertTrue(Util.isOfflineMode());
        } finally {
            if (offline != null)
                offline.stopEmbeddedServer();
        }
    }

    /**
     * File > Work Offline after a Check Out: the offline session logs in to the embedded server
     * again under the same session ID ("RS"), and its session record is taken over, not inserted a
     * second time (no duplicate key logged).
     */
    @Test
    public void workOfflineAfterACheckOutLogsInWithoutADuplicateSessionRecord() throws Throwable {
        useNewHome();
        loggedInClient(startServer("offlineagain"));
        OfflineClientSession offline = null;
        try {
            offline = (OfflineClientSession) Client.getClient().getOfflineSession();
            final StringBuilder errors = new StringBuilder();
            Logger.getRootLogger().addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    if (event.getLevel() == Level.ERROR && event.getLoggerName().equals(StartupDataProcessor.class.getName()))
                        errors.append(event.getRenderedMessage());
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            offline = Client.getClient().switchToOffline();
            assertTrue(offline.isSessionLoaded());
            assertEquals("", errors.toString());
        } finally {
            if (offline != null)
                offline.stopEmbeddedServer();
        }
    }
}
