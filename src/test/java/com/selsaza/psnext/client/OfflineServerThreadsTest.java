package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.sysadmin.BasicUserList;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The offline session runs its embedded server in the client's process (set up as in
 * OfflineSwitchTest): a request thread of that server, which ServletReqProcessor.processReq marks
 * as the server's, runs the server's code paths (its user list takes a user without looking at a
 * logged-in client user), while the client's own threads keep the client's.
 */
public class OfflineServerThreadsTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void embeddedServerThreadsRunAsTheServer() throws Throwable {
        OfflineSwitchTest.useNewHome();
        OfflineSwitchTest.loggedInClient(OfflineSwitchTest.startServer("offlinethreads"));
        OfflineClientSession offline = Client.getClient().switchToOffline();
        assertNotNull(offline);
        try {
            assertTrue(Util.isClient());
            assertFalse(Util.isServer());
            final User user = Client.getUser();
            final BasicUserList users = new BasicUserList(offline.getSandbox());
            final List<Object> seen = new ArrayList<Object>();
            Thread request = new Thread() {
                public void run() {
                    StaticContainer.markCurrentThreadAsServer();
                    try {
                        seen.add(Boolean.valueOf(Util.isServer()));
                        seen.add(Boolean.valueOf(Util.isClient()));
                        users.addUser(user);
                        seen.add(users.getUserById(user.getInternalID()));
                    } catch (Throwable t) {
                        seen.add(t);
                    } finally {
                        StaticContainer.releaseThreadContainer(true);
                    }
                }
            };
            request.start();
            request.join();
            assertEquals(seen.toString(), 3, seen.size());
            assertEquals(Boolean.TRUE, seen.get(0));
            assertEquals(Boolean.FALSE, seen.get(1));
            assertSame(user, seen.get(2));
            assertTrue(Util.isClient());
        } finally {
            offline.stopEmbeddedServer();
            OfflineClientSession.flagLock.release();
        }
    }
}
