package com.selsaza.psnext.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.PersistentWorkspaceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/**
 * The tabs across File > Work Offline and Work Online, set up as in OfflineSyncTest, in a process of
 * its own (the embedded server's domain settings are kept for the process).
 */
public class OfflineSwitchTabsTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    /**
     * File > Work Offline, then Work Online (Client.toggleOnlineOffline): a workspace's tab opened
     * (a planner and a report workspace) from the layout button since the log-in is kept by each switch, which builds the tabs anew
     * from the user's layout map (the map the exit saves).
     */
    @Test
    public void aTabOpenedSinceTheLogInIsKeptByWorkOfflineAndOnline() throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlinetabs");
        OfflineSyncTest.loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        // System > Workspaces: a new Planner workspace; System > User Roles: in the Super User's menu
        // (locks are taken for the session of a client in client mode, as its frame starts it)
        Util.setClientMode(true);
        sandbox.lockItems(new PersistentWorkspaceList().getFlag());
        Workspace control = new Workspace("Project Control", 4L);
        control.setInternalId(-1L);
        sandbox.getWorkspaceList().addWorkspace(control);
        Workspace review = new Workspace("Report Review", 128L);
        review.setInternalId(-2L);
        sandbox.getWorkspaceList().addWorkspace(review);
        sandbox.getWorkspaceSet().saveRemote(true);
        sandbox.getUserRoles().loadRemote(true, false);
        UserRoleObject superUser = sandbox.getUserRoleByName("Super User");
        superUser.addWorkspace(control, -1);
        superUser.addWorkspace(review, -1);
        superUser.markChanged();
        HashMap changed = new HashMap();
        changed.put(superUser, Boolean.FALSE);
        sandbox.getUserRoles().saveRemote(true);
        sandbox.commitChanges(UserRoleObject.class, changed);

        // a new log-in: the tabs of the layout map, then the workspace opened from the layout button
        Util.setClientMode(false);
        Client client = OfflineSyncTest.loggedInAdmin(url);
        Util.setClientMode(true);
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(client, new InstanceManager());
        Method createTabs = Client.class.getDeclaredMethod("createTabs");
        createTabs.setAccessible(true);
        createTabs.invoke(client);
        for (Object item : Client.getUser().getUserRole().getResolvedMenuItems())
            if (Arrays.asList("Project Control", "Report Review").contains(((LayoutActionItem) item).getName()))
                LayoutActionItem.Helper.getComponent((LayoutActionItem) item);

        client.toggleOnlineOffline();
        OfflineClientSession offline = (OfflineClientSession) client.getPersistentSession();
        try {
            assertTrue(Util.isOfflineMode());
            assertNotNull(client.getInstanceManager().getComponentByTitle("Project Control", false));
            assertNotNull(client.getInstanceManager().getComponentByTitle("Report Review", false));
            client.toggleOnlineOffline();
            assertNotNull(client.getInstanceManager().getComponentByTitle("Project Control", false));
            assertNotNull(client.getInstanceManager().getComponentByTitle("Report Review", false));
        } finally {
            offline.stopEmbeddedServer();
        }
    }
}
