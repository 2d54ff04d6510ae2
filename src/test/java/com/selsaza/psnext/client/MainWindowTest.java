package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.LayoutItemMap;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.portfoliocontrol.actions.PortfolioRankAction;
import com.selsaza.psnext.projectplanner.actions.ResourceDistrAction;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserDefinitionView;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's main window behind the log-in, for a new domain's administrator (Super User): the
 * built-in workspaces his role offers, the tabs made from the user's layout map, the map kept in
 * the user options across a restart, and the forms the workspaces list as views.
 */
public class MainWindowTest {

    /** The built-in workspaces' tab flags, in the order of the client's tabs. */
    static final List<Long> BUILT_IN_TABS = Arrays.asList(1L, 8L, 4L, 16L, 32L, 131072L, 64L, 128L, 512L, 256L);

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("mainwindow");
    }

    static List<Long> tabIds(List<?> items) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : items)
            if (o instanceof LayoutActionItem)
                ids.add(((LayoutActionItem) o).getTabId());
        return ids;
    }

    /** Client.createTabs on the logged-in client, into a new instance manager; the tabs' ids. */
    static List<Long> createTabs() throws Exception {
        InstanceManager tabs = new InstanceManager();
        Field field = Client.class.getDeclaredField("instanceManager");
        field.setAccessible(true);
        field.set(admin.client, tabs);
        Method method = Client.class.getDeclaredMethod("createTabs");
        method.setAccessible(true);
        assertTrue((Boolean) method.invoke(admin.client));
        List<Long> ids = new ArrayList<Long>();
        for (Iterator it = tabs.iterator(); it.hasNext();)
            ids.add(tabs.getId((Component) it.next()));
        return ids;
    }

    @Test
    public void superUserHasTheBuiltInWorkspaces() throws Exception {
        UserRoleObject role = admin.getUser().getUserRole();
        assertEquals(-1L, role.getInternalId());
        assertEquals(BUILT_IN_TABS, tabIds(role.getResolvedMenuItems()));
        // the workspace buttons beside the tabs
        assertEquals(BUILT_IN_TABS, tabIds(role.getToolbarItems()));
        // each one is the sandbox's loaded workspace (built in: negative id)
        for (Object o : role.getResolvedMenuItems())
            assertTrue(admin.sandbox.getWorkspaces().getItemList().contains(o));

        // a tab for each workspace, under the layout map's titles
        assertEquals(BUILT_IN_TABS, createTabs());
        LayoutItemMap map = admin.getUser().getUserOptions().getLayoutItemMap();
        assertEquals(BUILT_IN_TABS.size(), map.size());
        assertEquals(4L, map.get(Client.getTabTitle(4L)).getTabId());
    }

    @Test
    public void clickBlockRaisedOnceIsLoweredByOneHide() {
        // as a tree lock or an XML import does around its work
        ProgressStatusBar.showGlassPane();
        assertTrue(ProgressStatusBar.isGlassPaneVisible());
        ProgressStatusBar.hideGlassPane();
        assertFalse(ProgressStatusBar.isGlassPaneVisible());
    }

    @Test
    public void allBuiltInWorkspacesMarkerWaitsForTheWorkspaces() throws Exception {
        // a new database's roles are made before its workspace list is loaded
        Sandbox sandbox = new Sandbox();
        UserRoleObject role = (UserRoleObject) UserRoleObject.superUserRole.clone();
        role.resolveReferences(sandbox);
        assertEquals(Arrays.asList(new Long(-123L)), role.getMenuItems());

        sandbox.getWorkspaces().markLoaded(sandbox);
        role.resolveReferences(sandbox);
        assertEquals(BUILT_IN_TABS, tabIds(role.getResolvedMenuItems()));
    }

    @Test
    public void layoutMapIsKeptAcrossARestart() throws Exception {
        LayoutItemMap map = new LayoutItemMap();
        CargoLayoutItem costs = new CargoLayoutItem(-1, 8L);
        costs.setName("My costs");
        map.put(Client.getTabTitle(8L), costs);
        map.put(Client.getTabTitle(512L), new CargoLayoutItem(-1, 512L));
        map.setSelectedTab(Client.getTabTitle(512L));
        admin.getUser().getUserOptions().setLayoutItemMap(map);
        admin.exit();

        admin.logInAgain();
        LayoutItemMap kept = admin.getUser().getUserOptions().getLayoutItemMap();
        assertEquals(Arrays.asList(Client.getTabTitle(8L), Client.getTabTitle(512L)), new ArrayList<String>(kept.keySet()));
        assertEquals("My costs", kept.get(Client.getTabTitle(8L)).getName());
        assertEquals(8L, kept.get(Client.getTabTitle(8L)).getTabId());
        assertEquals(Client.getTabTitle(512L), kept.getSelectedTab());
        assertEquals(Arrays.asList(8L, 512L), createTabs());

        // a map saved empty gives the default tabs again
        admin.getUser().getUserOptions().setLayoutItemMap(new LayoutItemMap());
        admin.exit();
        admin.logInAgain();
        assertTrue(admin.getUser().getUserOptions().getLayoutItemMap().isEmpty());
        assertEquals(BUILT_IN_TABS, createTabs());
    }

    /**
     * The tab selected at the last exit (System, the last built-in one) is selected again before
     * the client's tabs are in its frame (Client.selectInitialTab): the frame, once shown, lays the
     * strip out up to the selected tab with the tabs before it in sight, not the selected tab first
     * and the others scrolled out of sight. Needs a display (Xvfb).
     */
    @Test
    public void theTabSelectedAtTheLastExitKeepsTheTabsBeforeItInSight() throws Exception {
        Assume.assumeFalse(headless);
        LayoutItemMap map = new LayoutItemMap(admin.sandbox, admin.getUser().getUserOptions());
        map.setSelectedTab(Client.getTabTitle(256L));
        admin.getUser().getUserOptions().setLayoutItemMap(map);
        createTabs();
        // the strip as the shortcut panel holds it
        JTabbedPane strip = admin.client.getInstanceManager().getTabbedPane();
        strip.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        Method select = Client.class.getDeclaredMethod("selectInitialTab", LinkData.class);
        select.setAccessible(true);
        select.invoke(admin.client, (LinkData) null);
        assertEquals(9, strip.getSelectedIndex());
        // the frame, narrower than the ten tabs
        ClientFrame frame = new ClientFrame();
        try {
            frame.getContentPane().add(strip, BorderLayout.NORTH);
            frame.setSize(500, 200);
            SwingUtilities.invokeAndWait(() -> frame.showAll());
            assertEquals(9, strip.getSelectedIndex());
            assertTrue(strip.getBoundsAt(8).x >= 0);
        } finally {
            // the frame made itself the client's main frame
            frame.dispose();
            StaticContainer.getInstance().clientFrame = null;
            Util.setMainFrame(null);
            Util.setClientMode(false);
        }
    }

    @Test
    public void theLayoutButtonOffersTheWorkspacesOfTheRolesMenu() throws Exception {
        Assume.assumeFalse(headless);
        // a workspace put in the role's menu (System > User Roles), not on its Shortcut Bar
        UserRoleObject role = admin.getUser().getUserRole();
        Workspace control = new Workspace("Project Control", 4L);
        control.setInternalId(Client.nextInternalId());
        role.addWorkspace(control, -1);
        // the shortcut panel as it stands before its strip is built (its status bar needs the client
        // JVM's --add-opens): the window asks it only for its frame
        ShortcutPanel panel = (ShortcutPanel) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(ShortcutPanel.class, Object.class.getDeclaredConstructor()).newInstance();
        LayoutPanelWindow window = LayoutPanelWindow.create(panel, 0, 0);
        try {
            List<String> buttons = new ArrayList<String>();
            for (Component c : ((java.awt.Container) window.getContentPane().getComponent(0)).getComponents())
                buttons.add(c.getName());
            assertTrue(buttons.toString(), buttons.contains("btnLayout.Project Control"));
            assertTrue(buttons.toString(), buttons.contains("btnLayout." + Client.getTabTitle(4L)));
        } finally {
            window.dispose();
            role.removeWorkspace(control);
        }
    }

    /**
     * Leaving the Users tab while a user is under edit asks "Save changes to user ...?": Cancel
     * keeps the tab selected with the user under edit; No leaves it. Needs a display (Xvfb).
     */
    @Test
    public void cancelOnTheUsersTabsSaveQuestionStaysOnTheTab() throws Exception {
        Assume.assumeFalse(headless);
        SysAdmin users = new SysAdmin();
        users.applyDefaultLayout();
        InstanceManager tabs = new InstanceManager();
        // as the client's start joins them: a tab is left when its component agrees
        tabs.addDeactivatingListener(c -> admin.client.isComponentDirty(c));
        tabs.addTab(users, "Users", null, 512L);
        JPanel system = new JPanel();
        tabs.addTab(system, "System", null, 256L);
        tabs.setSelectedComponent(users);
        UserDefinitionView view = null;
        for (ExtIterator it = users.mainPanel.cargoIterator(); it.hasNext();) {
            Component c = ((Cargo) it.next()).getComponent();
            if (c instanceof UserDefinitionView)
                view = (UserDefinitionView) c;
        }
        // the grid's edit of a user of the sandbox's list holds it locked
        User user = (User) admin.sandbox.getUserList().getUserById(admin.getUser().getInternalID());
        Util.setClientMode(true);
        try {
            assertEquals(0L, user.lock());
            view.getDataModel().setCurrentPO(user);

            answer("Cancel");
            assertSame(users, tabs.setSelectedComponent(system));
            assertSame(users, tabs.getSelectedComponent());
            assertEquals(0, tabs.getTabbedPane().getSelectedIndex());
            assertSame(user, view.getDataModel().getCurrentPO());
            answer("No");
            assertSame(system, tabs.setSelectedComponent(system));
        } finally {
            Util.setClientMode(false);
        }
    }

    /** Presses the button of that caption on the question the client shows next. */
    static void answer(final String caption) {
        new Thread() {
            public void run() {
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Window w : Window.getWindows()) {
                        final AbstractButton button = w instanceof Dialog && w.isShowing() ? button(w, caption) : null;
                        if (button != null) {
                            // the dialog's show posts its shown event (which resets the answer)
                            // under the tree lock: the click is queued after that event
                            synchronized (w.getTreeLock()) {
                            }
                            SwingUtilities.invokeLater(() -> button.doClick());
                            return;
                        }
                    }
                }
            }
        }.start();
    }

    static AbstractButton button(java.awt.Container container, String caption) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && caption.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            AbstractButton inner = c instanceof java.awt.Container ? button((java.awt.Container) c, caption) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    @Test
    public void workspacesListTheFormsOfTheirTab() throws Exception {
        // the users' default form (template type 10) shows on the Users tab only
        List<Object> users = new ArrayList<Object>();
        for (Iterator it = admin.sandbox.getMasterReports(10, 512L); it.hasNext();)
            users.add(it.next());
        assertEquals(1, users.size());
        assertEquals(10, ((TemplateSetup.TemplateMasterReport) users.get(0)).getTemplateType());
        assertTrue(!admin.sandbox.getMasterReports(10, 1L).hasNext());
        assertTrue(admin.sandbox.getReports(10).hasNext());
        assertTrue(admin.sandbox.getSettableTypes(1) == admin.sandbox.getPersistentTypeLists().getTypeList(1));
    }

    @Test
    public void gridColumnsAndNavigationLabelsShowTheirText() throws Exception {
        // the field lists the workspaces' grids show: tasks, labor and non-labor assignments, my
        // work tasks (their nested fields take DefaultField's bundle), resources, users
        List<String> missing = new ArrayList<String>();
        for (int provider : new int[] { 2, 5, 6, 10, 12, 16 }) {
            FieldListProvider list = admin.sandbox.getFieldListProvider2(provider);
            ExtIterator it = list.getFields();
            for (it.reset(); it.hasNext();) {
                String name = ((com.selsaza.psnext.fieldengine.Field) it.next()).getName();
                if (name.startsWith("^"))
                    missing.add(provider + ":" + name);
            }
        }
        assertEquals(new ArrayList<String>(), missing);
        // the planner's navigation button and menu item
        ResourceDistrAction action = new ResourceDistrAction(admin.sandbox, null, null, 0L);
        assertTrue(action.navbarButton.getText(), action.navbarButton.getText().contains(">Resource Utilization<"));
        assertEquals("Resource Utilization", action.getLabel());
    }

    @Test
    public void capturedLayoutIsKeptAcrossARestart() throws Exception {
        // View > Layouts > Capture adds the layout to the user's list of the tab (type 14)
        LayoutPreferenceList layouts = (LayoutPreferenceList) Client.getContext().getViewPreferences().getPreferenceList(14, 1L);
        CargoLayoutItem captured = new CargoLayoutItem(Client.getUserOptions(), 1L);
        captured.setName(layouts.makeUniqueName("Wide resources"));
        assertTrue(layouts.addItem(captured) >= 0);
        layouts.selectItem(captured);
        admin.exit();

        admin.logInAgain();
        layouts = (LayoutPreferenceList) Client.getContext().getViewPreferences().getPreferenceList(14, 1L);
        LayoutItem kept = (LayoutItem) layouts.getItemByName("Wide resources");
        assertTrue(kept != null);
        assertEquals(1L, kept.getTabId());
        assertTrue(kept == layouts.getCurrentLayout());
    }

    @Test
    public void listAndPageNamesShowTheirText() throws Exception {
        // the layout editor's tree names the Resources tab's lists; setup pages and the ranking view
        ViewPreferences prefs = Client.getContext().getViewPreferences();
        assertEquals("Job Classification Tree", prefs.getPreferenceList(ViewPreferences.JOBCLASSTREE_MAP, 1L).getName());
        assertEquals("Skill Tree", prefs.getPreferenceList(ViewPreferences.SKILLTREE_MAP, 1L).getName());
        assertEquals("Resource Utilization", prefs.getPreferenceList(ViewPreferences.RESDISTR_MAP, 1L).getName());
        assertEquals("Ranking", PortfolioRankAction.title);
        assertEquals("Solutions", ExtResourceBundle.loadBundle("setup.SolutionSetup").getString("Solutions"));
        assertEquals("Forms", ExtResourceBundle.forBaseName("setup.TemplateSetup").getString("Forms"));
        // a form's filter message is asked of the bundle its report class inherits
        assertEquals("Could not resolve filter field", TemplateSetup.TemplateMasterReport.bundle.getString("Could_not_resolve_filter_field"));
        assertEquals("Assignment Options", ExtResourceBundle.forBaseName("setup.AssignmentOptionsPlugin").getString("AsgnOptsPluginName"));
        assertEquals("InterLink Maps", ExtResourceBundle.forBaseName("setup.InterLinkMapPanel").getString("ILinkPrefListName"));
    }
}
