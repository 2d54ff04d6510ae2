package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.PersistentWorkspaceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The tabs across File > Exit, Work Offline and Work Online, and a rename of their workspaces, set up as in OfflineSyncTest, in a process of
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
        Client client = loggedInWithWorkspaces("offlinetabs", new String[] {"Project Control", "Report Review"},
                new long[] {4L, 128L});
        open("Project Control");
        open("Report Review");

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

    /**
     * Workspaces made in System > Workspaces and put in the Super User's menu in System > User Roles
     * (locks are taken for the session of a client in client mode, as its frame starts it), then a new
     * log-in with the tabs of its layout map.
     */
    private static Client loggedInWithWorkspaces(String folder, String[] names, long[] tabIds) throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer(folder);
        OfflineSyncTest.loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        Util.setClientMode(true);
        sandbox.lockItems(new PersistentWorkspaceList().getFlag());
        Workspace[] workspaces = new Workspace[names.length];
        for (int i = 0; i < names.length; i++) {
            workspaces[i] = new Workspace(names[i], tabIds[i]);
            workspaces[i].setInternalId(-1L - i);
            sandbox.getWorkspaceList().addWorkspace(workspaces[i]);
        }
        sandbox.getWorkspaceSet().saveRemote(true);
        sandbox.getUserRoles().loadRemote(true, false);
        UserRoleObject superUser = sandbox.getUserRoleByName("Super User");
        for (Workspace workspace : workspaces)
            superUser.addWorkspace(workspace, -1);
        superUser.markChanged();
        HashMap changed = new HashMap();
        changed.put(superUser, Boolean.FALSE);
        sandbox.getUserRoles().saveRemote(true);
        sandbox.commitChanges(UserRoleObject.class, changed);

        Util.setClientMode(false);
        Client client = OfflineSyncTest.loggedInAdmin(url);
        Util.setClientMode(true);
        createTabs(client);
        return client;
    }

    /** The tabs of the user's layout map, in a new tab strip (Client.createTabs, as a start makes them). */
    private static void createTabs(Client client) throws Exception {
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(client, new InstanceManager());
        Method createTabs = Client.class.getDeclaredMethod("createTabs");
        createTabs.setAccessible(true);
        createTabs.invoke(client);
    }

    /** The workspace of the role's menu, opened as its button of the layout button's window does. */
    private static Workspace open(String name) {
        for (Object item : Client.getUser().getUserRole().getResolvedMenuItems())
            if (name.equals(((LayoutActionItem) item).getName())) {
                LayoutActionItem.Helper.getComponent((LayoutActionItem) item);
                return (Workspace) item;
            }
        return null;
    }

    /**
     * File > Exit saves the layout map of the tabs; a start after the workspace was renamed (its
     * role then holds the new name) brings its tab back once, under the new name and selected, not
     * as a second built-in tab.
     */
    @Test
    public void aRenamedWorkspacesTabComesBackOnceUnderItsNewName() throws Throwable {
        Client client = loggedInWithWorkspaces("renamedtabs", new String[] {"Quay Schedule"}, new long[] {4L});
        Workspace opened = open("Quay Schedule");
        Client.getUserOptions().setLayoutItemMap(client.getInstanceManager().createLayoutItemMap(Util.getSandbox()));
        opened.setName("Dock Plan");
        createTabs(client);
        InstanceManager tabs = client.getInstanceManager();
        assertNotNull(tabs.getComponentByTitle("Dock Plan", false));
        assertEquals("Dock Plan", Client.getUserOptions().getLayoutItemMap().getSelectedTab());
        int planners = 0;
        for (Iterator it = tabs.iterator(); it.hasNext();)
            if (Client.getTabTitle(4L).equals(tabs.getTitle((Component) it.next())))
                planners++;
        assertEquals(1, planners);
    }

    /**
     * System > Workspaces, Edit Mode: a workspace renamed and saved (WorkspaceSetup.saveWorkspaces)
     * renames its open tab and its button in the layout button's window.
     */
    @Test
    public void savingARenamedWorkspaceRenamesItsOpenTabAndLayoutButton() throws Throwable {
        Client client = loggedInWithWorkspaces("renameopentab", new String[] {"Berth Board"}, new long[] {4L});
        open("Berth Board");
        // the shortcut panel as it stands before its strip is built (its status bar needs the client
        // JVM's --add-opens), joined to the sandbox's messages as its constructor joins it
        ShortcutPanel panel = (ShortcutPanel) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(ShortcutPanel.class, Object.class.getDeclaredConstructor()).newInstance();
        Sandbox sandbox = Util.getSandbox();
        sandbox.getMessageDispatcher().addListener(panel);
        sandbox.lockItems(new PersistentWorkspaceList().getFlag());
        Workspace edited = sandbox.getWorkspaceList().findByNameAndTab("Berth Board", 4L);
        edited.setName("Pier Board");
        HashMap changed = new HashMap();
        changed.put(edited, Boolean.FALSE);
        sandbox.getWorkspaceSet().saveRemote(true);
        sandbox.notifyChanges(Workspace.class, changed);

        assertNotNull(client.getInstanceManager().getComponentByTitle("Pier Board", false));
        LayoutPanelWindow window = LayoutPanelWindow.create(panel, 0, 0);
        try {
            List<String> buttons = new ArrayList<String>();
            for (Component c : ((Container) window.getContentPane().getComponent(0)).getComponents())
                buttons.add(c.getName());
            assertTrue(buttons.toString(), buttons.contains("btnLayout.Pier Board"));
            assertFalse(buttons.toString(), buttons.contains("btnLayout.Berth Board"));
        } finally {
            window.dispose();
        }
    }
}
