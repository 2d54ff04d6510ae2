package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.LayoutItemMap;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The workspaces (tabs) of the client. A tab starts with a Client.DummyComponent that is replaced
 * by the real component when the tab is first selected; a tab whose component refuses to be left
 * (its save question cancelled) stays selected.
 */
public class InstanceManager {

    /** Told when a tab's component becomes the selected one. */
    public interface ActivatingListener {
        void onActivate(Component component);
    }

    /** Asked when a tab is left: true when its component may be left, false to stay on it. */
    public interface DeactivatingListener {
        boolean onDeactivate(Component component);
    }

    /** One tab. */
    private static class Entry {
        Component component;
        String title;
        Icon icon;
        long id;
    }

    private final List entries = new ArrayList();
    private final List activatingListeners = new ArrayList();
    private final List deactivatingListeners = new ArrayList();
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JPanel panel = new JPanel(new BorderLayout());
    private Component selected = null;
    /** Set while the manager changes the tabbed pane itself. */
    private boolean changing = false;

    public InstanceManager() {
        tabbedPane.setName("tbpMainTabbedPane");
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!changing) {
                    int index = tabbedPane.getSelectedIndex();
                    setSelectedComponent(index < 0 ? null : ((Entry) entries.get(index)).component);
                }
            }
        });
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void addActivatingListener(ActivatingListener l) {
        activatingListeners.add(l);
    }

    public void addDeactivatingListener(DeactivatingListener l) {
        deactivatingListeners.add(l);
    }

    /**
     * Adds a tab at the end.
     * @param component the component, or a Client.DummyComponent standing for it
     * @param title the tab's title
     * @param icon the tab's icon
     * @param id the workspace id of the tab
     */
    public void addTab(Component component, String title, Icon icon, long id) {
        Entry e = new Entry();
        e.component = component;
        e.title = title;
        e.icon = icon;
        e.id = id;
        entries.add(e);
        changing = true;
        try {
            tabbedPane.addTab(title, icon, null);
        } finally {
            changing = false;
        }
    }

    private int indexOf(Component component) {
        for (int i = 0; i < entries.size(); i++) {
            if (((Entry) entries.get(i)).component == component)
                return i;
        }
        return -1;
    }

    /**
     * @param create true to replace a placeholder by its real component
     * @return the component of the tab with this title (case ignored), or null
     */
    public Component getComponentByTitle(String title, boolean create) {
        if (title == null)
            return null;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (title.equalsIgnoreCase(e.title))
                return create ? realize(i) : e.component;
        }
        return null;
    }

    /**
     * @return the component of the first tab with this workspace id, or null
     */
    public Component getComponentById(long id) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (e.id == id)
                return e.component;
        }
        return null;
    }

    /**
     * @return the real view of a tab's component (made now if the tab still holds its
     *         placeholder), or the component itself when it is not a tab's
     */
    public Component getView(Component component) {
        int index = component == null ? -1 : indexOf(component);
        return index < 0 ? component : realize(index);
    }

    /**
     * Puts the real component in place of the placeholder of tab i.
     * @return the tab's component
     */
    private Component realize(int i) {
        Entry e = (Entry) entries.get(i);
        if (e.component instanceof Client.DummyComponent) {
            Component real = ((Client.DummyComponent) e.component).createComponent();
            if (real != null) {
                replace(i, real);
            }
        }
        return e.component;
    }

    private void replace(int i, Component component) {
        Entry e = (Entry) entries.get(i);
        if (e.component != null && e.component.getParent() == panel)
            show(component);
        e.component = component;
    }

    /** The tabbed pane is only the tab strip (the shortcut panel holds it): the panel shows the selected tab's component. */
    private void show(Component component) {
        panel.removeAll();
        if (component != null)
            panel.add(component, BorderLayout.CENTER);
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Selects the tab of the component, creating its real component when it is a placeholder.
     * The tab that is left is asked whether it may be left; if not, it stays selected. Null clears
     * the selection.
     * @return the component now selected (the real one)
     */
    public Component setSelectedComponent(Component component) {
        int index = component == null ? -1 : indexOf(component);
        if (component != null && index < 0)
            return null;
        Component previous = selected;
        if (previous != null && previous != component) {
            int prevIndex = indexOf(previous);
            boolean leave = true;
            for (int i = 0; i < deactivatingListeners.size(); i++) {
                leave &= ((DeactivatingListener) deactivatingListeners.get(i)).onDeactivate(previous);
            }
            if (!leave && prevIndex >= 0) {
                changing = true;
                try {
                    tabbedPane.setSelectedIndex(prevIndex);
                } finally {
                    changing = false;
                }
                return previous;
            }
        }
        if (index < 0) {
            selected = null;
            show(null);
            changing = true;
            try {
                tabbedPane.setSelectedIndex(-1);
            } finally {
                changing = false;
            }
            return null;
        }
        Component real = realize(index);
        selected = real;
        show(real);
        changing = true;
        try {
            tabbedPane.setSelectedIndex(index);
        } finally {
            changing = false;
        }
        if (real != previous) {
            for (int i = 0; i < activatingListeners.size(); i++) {
                ((ActivatingListener) activatingListeners.get(i)).onActivate(real);
            }
        }
        return real;
    }

    public Component getSelectedComponent() {
        return selected;
    }

    public String getSelectedTitle() {
        return selected == null ? null : getTitle(selected);
    }

    public String getTitle(Component component) {
        int i = indexOf(component);
        return i < 0 ? null : ((Entry) entries.get(i)).title;
    }

    public String getTitleById(long id) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (e.id == id)
                return e.title;
        }
        return null;
    }

    /**
     * Gives the tabs titled oldTitle (their placeholders too) the title title: a workspace renamed.
     */
    public void setTitle(String oldTitle, String title) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (e.title.equals(oldTitle)) {
                e.title = title;
                if (e.component instanceof Client.DummyComponent)
                    ((Client.DummyComponent) e.component).title = title;
                tabbedPane.setTitleAt(i, title);
            }
        }
    }

    /**
     * @return the workspace id of the component's tab, or -1
     */
    public long getId(Component component) {
        int i = indexOf(component);
        return i < 0 ? -1L : ((Entry) entries.get(i)).id;
    }

    /**
     * @return the components of the tabs, in tab order
     */
    public Iterator iterator() {
        List components = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
            components.add(((Entry) entries.get(i)).component);
        return components.iterator();
    }

    /**
     * Removes the selected tab, or with real false only gives up its component for a placeholder.
     */
    public void removeSelectedTab(boolean real) {
        int index = selected == null ? -1 : indexOf(selected);
        if (index < 0)
            return;
        Entry e = (Entry) entries.get(index);
        if (!real) {
            replace(index, new Client.DummyComponent(e.title, e.id));
            selected = e.component;
            return;
        }
        entries.remove(index);
        selected = null;
        show(null);
        changing = true;
        try {
            tabbedPane.removeTabAt(index);
        } finally {
            changing = false;
        }
        if (!entries.isEmpty())
            setSelectedComponent(((Entry) entries.get(Math.min(index, entries.size() - 1))).component);
    }

    /**
     * Scrolls the tab strip to show its tabs from the first one up to the selected one, as
     * selecting that tab in the laid-out strip does: a tab selected before the strip had its width
     * (the client selects its tab before its frame shows) is else left as the strip's first tab,
     * the tabs before it out of sight.
     */
    public void showSelectedTab() {
        int index = tabbedPane.getSelectedIndex();
        if (index <= 0)
            return;
        changing = true;
        try {
            tabbedPane.setSelectedIndex(0);
            tabbedPane.setSelectedIndex(index);
        } finally {
            changing = false;
        }
    }

    /**
     * Removes all tabs.
     */
    public void clear() {
        entries.clear();
        selected = null;
        show(null);
        changing = true;
        try {
            tabbedPane.removeAll();
        } finally {
            changing = false;
        }
    }

    /**
     * The layout of the tabs for the user options: each tab's layout item under its title (the
     * workspace's current layout when it is open, all its entries active so its chosen filters and
     * preferences come back, else the one the user's options hold), and the selected tab.
     */
    public LayoutItemMap createLayoutItemMap(Sandbox sandbox) {
        LayoutItemMap current = sandbox.getUserOptions().getLayoutItemMap();
        LayoutItemMap map = new LayoutItemMap();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            LayoutItem item = null;
            if (e.component instanceof DockableComponent) {
                item = ((DockableComponent) e.component).buildLayoutItem(e.title, false, true);
            }
            if (item == null && current != null) {
                item = (LayoutItem) current.get(e.title);
            }
            if (item == null && e.component instanceof Client.DummyComponent) {
                Client.DummyComponent dummy = (Client.DummyComponent) e.component;
                if (dummy.actionItem instanceof LayoutItem)
                    item = (LayoutItem) dummy.actionItem;
            }
            if (item == null) {
                // a tab whose component keeps no layout, such as a report workspace opened since the log-in
                item = new CargoLayoutItem(-1L, e.id);
                item.setName(e.title);
            }
            // the tab's workspace is found again by its id (Client.findMatchingItem), even renamed
            LayoutActionItem workspace = Client.findWorkspaceByName(null, e.title);
            if (workspace != null && workspace.getTabId() == e.id && item instanceof CargoLayoutItem)
                item.setInternalId(workspace.getInternalId());
            map.put(e.title, item);
        }
        String selectedTitle = getSelectedTitle();
        map.setSelectedTab(selectedTitle == null ? "" : selectedTitle);
        return map;
    }
}
