package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * A change the user makes offline goes back to the server when the client goes online again
 * (Client.goOnline, the "Work Online" toggle): the user's options changed in the offline session
 * are saved to the online server. Set up as in OfflineSwitchTest: the online server in its own
 * process, the client logged in behind the licence check, then switched to offline.
 */
public class OfflineSyncBackTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void optionsChangedOfflineReachTheServer() throws Throwable {
        OfflineSwitchTest.useNewHome();
        URL url = OfflineSwitchTest.startServer("offlinesyncback");
        OnlineClientSession online = OfflineSwitchTest.loggedInClient(url);
        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);

        // offline, the user changes an option (the performance audit level of the global options)
        int before = offline.getUserOptions().getGlobalUserOptions().getViewMode();
        offline.getUserOptions().getGlobalUserOptions().setViewMode(before == 2 ? 0 : 2);
        int changed = offline.getUserOptions().getGlobalUserOptions().getViewMode();

        assertSame(online, Client.getClient().goOnline());
        assertFalse(Util.isOfflineMode());
        offline.stopEmbeddedServer();

        // a new log-in to the server reads the option back
        OnlineClientSession check = new OnlineClientSession(new Client.StatusUI(), null, url, false, "psnextadmin",
                Enigma.encryptString("secret").toCharArray(), null, false);
        StartupDataProcessor startup = check.login();
        assertNotNull(startup);
        ((StartupDataProcessor.LoggingInUser) check.getUser()).loadUserOptions();
        assertEquals(changed, check.getUser().getUserOptions().getGlobalUserOptions().getViewMode());
    }
}
