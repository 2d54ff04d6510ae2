package com.selsaza.psnext.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * What is gone online is purged from the offline database when the client goes offline again
 * (Sandbox.purgeObsoleteData in OfflineClientSession.synchronizeWithOnline): a cost item deleted
 * online after the first switch leaves the offline database on the second one, the others stay.
 * Set up as in OfflineSyncTest, in a process of its own (the embedded server's domain settings are
 * kept for the process).
 */
public class OfflineSyncPurgeTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void whatIsGoneOnlineIsPurgedFromTheOfflineDatabase() throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlinepurge");
        OfflineSyncTest.loggedInAdmin(url);
        Cost travel = OfflineSyncTest.saveCost(Util.getSandbox(), "Travel");
        Cost hotel = OfflineSyncTest.saveCost(Util.getSandbox(), "Hotel");
        Client client = OfflineSyncTest.loggedInAdmin(url);
        client.goOffline();
        assertNotNull(OfflineSyncTest.findCost(OfflineSyncTest.offlineDatabase(), hotel.getInternalID()));

        // back online, the cost item is deleted as the cost grid deletes it
        client.goOnline();
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(Long.valueOf(hotel.getInternalID()));
        CostProcessor.purgeCosts(Client.getDBReqHeader(), Client.getSessionData(), ids);
        Sandbox sandbox = Util.getSandbox();
        sandbox.getWorkingCosts().removeById(hotel.getInternalID());
        sandbox.getPublishedCosts().removeById(hotel.getInternalID());

        client.goOffline();
        Sandbox offlineData = OfflineSyncTest.offlineDatabase();
        assertNull(OfflineSyncTest.findCost(offlineData, hotel.getInternalID()));
        assertNotNull(OfflineSyncTest.findCost(offlineData, travel.getInternalID()));
        ((OfflineClientSession) client.getPersistentSession()).stopEmbeddedServer();
    }
}
