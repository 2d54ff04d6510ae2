package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the switches between the online and the offline session (set up as in
 * OfflineSwitchTest): an offline database prepared for one user is not taken by another, an offline
 * session goes online only to the server it was prepared from, and the offline session counts its
 * steps from the user's rights.
 */
public class OfflineSessionRulesTest {

    /** The messages the client shows the user (logged by MessageDialog where no dialog can show). */
    static List<String> shownMessages() {
        final List<String> shown = new ArrayList<String>();
        Log.getLoggerFor(MessageDialog.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                shown.add(String.valueOf(event.getMessage()));
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        return shown;
    }

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void switchIsRefusedToAnotherUser() throws Throwable {
        OfflineSwitchTest.useNewHome();
        Properties ini = Util.getClientProperties();
        ini.setProperty("R", "someoneelse");
        Util.saveClientProperties(ini);
        OnlineClientSession online = OfflineSwitchTest.loggedInClient(OfflineSwitchTest.startServer("offlineother"));
        List<String> shown = shownMessages();

        assertNull(Client.getClient().switchToOffline());
        assertTrue(shown.toString(), shown.contains("You are not logged in as the"));
        assertSame(online, Client.getClient().getPersistentSession());
        assertFalse(Util.isOfflineMode());
        assertNull(Util.getClientProperties().getProperty("ConfigPath"));
    }

    @Test
    public void offlineSessionGoesOnlineOnlyToItsServer() throws Throwable {
        OfflineSwitchTest.useNewHome();
        OfflineSwitchTest.loggedInClient(OfflineSwitchTest.startServer("offlineserver"));
        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);

        // the offline steps count from the rights: none without rights 2 and 14, one more with 7
        offline.globalRights = new Rights();
        assertEquals(0, offline.countRights());
        offline.globalRights.addTopLevelRight(2);
        assertEquals(0, offline.countRights());
        offline.globalRights.addTopLevelRight(14);
        assertEquals(1, offline.countRights());
        offline.globalRights.addTopLevelRight(7);
        assertEquals(2, offline.countRights());

        offline.saveOnExit();
        offline.stopEmbeddedServer();
        OfflineClientSession.flagLock.release();

        // a later offline start
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        OfflineClientSession restarted = new OfflineClientSession(new Client.StatusUI(), null, offline.baseUrl, false, null, false);
        try {
            OfflineSwitchTest.holdSession(client, "offlineSession", restarted);
            assertTrue(restarted.runLoginLoop());
            List<String> shown = shownMessages();

            // to the server it was prepared from it goes on to the log-in (no password to give here)
            assertNull(client.switchToOnline());
            assertFalse(shown.toString(), shown.contains("You are not connected to the"));

            // settings that name another server
            Properties ini = Util.getClientProperties();
            ini.setProperty("RD", "otherhost.8080.psnext");
            ini.setProperty("RDA", "otherhost_8080");
            Util.saveClientProperties(ini);
            assertNull(client.switchToOnline());
            assertTrue(shown.toString(), shown.contains("You are not connected to the"));
            assertSame(restarted, client.getPersistentSession());
            assertTrue(Util.isOfflineMode());
        } finally {
            restarted.stopEmbeddedServer();
        }
    }
}
