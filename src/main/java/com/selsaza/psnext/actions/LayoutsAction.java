/*
 * Builds the Layouts menu-bar menu and toolbar popup for one sandbox and preference id. Each holds
 * an Apply submenu listing layout items, plus Capture and Manage entries. Every part fetches the
 * same LayoutPreferenceList from Client's view preferences, with constant 14 and the stored
 * preference id, so all parts must be built with the same id. The popup fills its Apply list when
 * it is built, and the menu-bar version refills it each time its parent menu is selected, so both
 * show the list's current items.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPopupMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * List, create, or apply a layout.
 */
public class LayoutsAction extends ExtAction {

    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("actions.LayoutsAction");
    /**
     * The sandbox's workspace decides which corporate layout items the Apply list shows.
     */
    public Sandbox sandbox;
    public long preferenceId;

    public LayoutsAction(Sandbox sandbox, long preferenceId) {
        super(bundle, "_Layouts", "Capture_Apply_and_Manage", ImageUtil.loadMenuIcon("layouts.png"));
        this.sandbox = sandbox;
        this.preferenceId = preferenceId;
        setResourceKey("Layouts");
        setPrimaryText("tbactionLayouts");
    }

    @Override
    public String getPlainName() {
        return bundle.getString("Layouts");
    }

    /**
     * Each click builds a new popup, so its Apply list is filled at that moment. The popup opens
     * just below the component that fired the event.
     */
    public void actionPerformed(ActionEvent evt) {
        LayoutsPopup popup = new LayoutsPopup(sandbox, preferenceId);
        // The event source is cast to Component, so this action must be fired from a component
        // such as a toolbar button, or the cast throws.
        Component button = (Component)evt.getSource();
        popup.show(button, 0, button.getHeight());
    }

    /**
     * The top level menu.
     */
    public static class LayoutsMenu extends ExtJMenu {
        private long preferenceId;

        public LayoutsMenu(long preferenceId) {
            super(bundle, "_Layouts");
            this.preferenceId = preferenceId;
        }

        /**
         * Adds entries without clearing first, so each call appends another Apply, Capture and
         * Manage set.
         */
        public void populate(Sandbox sandbox) {
            // Passing false and this menu as parent defers filling the Apply submenu to each
            // selection of this menu instead of now.
            add(new ApplyMenu(sandbox, preferenceId, false, this));
            addActionItem(new CaptureAction(preferenceId));
            addActionItem(new ManageAction(preferenceId));
        }

        /**
         * Empty override, so no empty-section hiding is done for this menu.
         */
        @Override
        public void hideEmptySections() {
        }
    }

    /**
     * The top level popup.
     */
    static class LayoutsPopup extends ExtJPopupMenu {
        public LayoutsPopup(Sandbox sandbox, long preferenceId) {
            setName("mLayouts");
            // populateNow is true and no parent is given because the popup is rebuilt per click
            // and has no parent menu to listen on.
            add(new ApplyMenu(sandbox, preferenceId, true, null));
            createMenuItem(new CaptureAction(preferenceId));
            createMenuItem(new ManageAction(preferenceId));
        }
    }

    /**
     * Capture.
     */
    static class CaptureAction extends ExtAction {
        public long preferenceId;

        public CaptureAction(long preferenceId) {
            super(bundle, "_Capture", "Capture_a_layout", null);
            this.preferenceId = preferenceId;
            setResourceKey("Capture");
        }

        public void actionPerformed(ActionEvent e) {
            // The list is fetched right away, but creating the item and opening the dialog are
            // posted with invokeLater, so they run after the current event has finished
            // dispatching.
            final LayoutPreferenceList preferences = (LayoutPreferenceList)
                    Client.getContext().getViewPreferences().getPreferenceList(14, preferenceId);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PreferenceItem item = preferences.createItem();
                    // A negative result from addItem means the item was not added, so no dialog
                    // opens.
                    if (preferences.addItem(item) < 0) {
                        return;
                    }
                    // show the new pref
                    preferences.selectItem((LayoutItem) item);
                    // The dialog opens positioned on the new item, switched to a close button, and
                    // restoreWindowState is called last.
                    UserOptionsMasterDialog d = new UserOptionsMasterDialog();
                    d.selectNodeByItem(item);
                    d.switchToCloseButton();
                    d.restoreWindowState();
                }
            });
        }
    }

    /**
     * Manage.
     */
    static class ManageAction extends ExtAction {
        public long preferenceId;

        public ManageAction(long preferenceId) {
            super(bundle, "_Manage", "Manage_layout_items", null);
            this.preferenceId = preferenceId;
            setResourceKey("Manage");
        }

        public void actionPerformed(ActionEvent e) {
            LayoutPreferenceList preferences = (LayoutPreferenceList)
                    Client.getContext().getViewPreferences().getPreferenceList(14, preferenceId);
            // Opens the options dialog at the whole layout list rather than at a single item,
            // without the close-button switch that capture uses.
            UserOptionsMasterDialog d = new UserOptionsMasterDialog();
            d.selectNodeByPrefList(preferences);
            d.restoreWindowState();
        }
    }

    /**
     * An individual item in the layout list.
     */
    static class LayoutItemAction extends ExtAction {
        private LayoutPreferenceList preferences;
        private LayoutItem layoutItem;

        public LayoutItemAction(LayoutPreferenceList preferences, LayoutItem layoutItem) {
            // The item name serves as both label and tip. The resource key is the name with a
            // colon prefix, so a layout named Manage gets key :Manage and stays distinct from the
            // fixed Manage key.
            super(layoutItem.getName(), layoutItem.getName(), null);
            this.preferences = preferences;
            this.layoutItem = layoutItem;
            setResourceKey(":" + layoutItem.getName());
        }

        public void actionPerformed(ActionEvent e) {
            // Applies this layout through the list's showItem with true as the second argument.
            preferences.showItem(layoutItem, true);
        }
    }

    /**
     * Apply
     */
    public static class ApplyMenu extends ExtJMenu implements MenuListener {
        public long preferenceId;
        public Sandbox sandbox;

        /**
         * With populateNow false and a null parent, nothing fills the menu until populate is
         * called directly.
         */
        public ApplyMenu(Sandbox sandbox, long preferenceId, boolean populateNow, JMenu aParentMenuToListenInOn) {
            super(bundle, "_Apply");
            this.preferenceId = preferenceId;
            this.sandbox = sandbox;
            setName("mApply");
            if (populateNow) {
                populate(preferenceId);
            } else if (aParentMenuToListenInOn != null) {
                aParentMenuToListenInOn.addMenuListener(this);
            }
        }

        public void populate(long preferenceId) {
            // Clearing first means that refilling on every selection replaces the entries rather
            // than duplicating them.
            removeAll();
            Workspace workspace = sandbox.getWorkspace();
            LayoutPreferenceList lpl = (LayoutPreferenceList)
                    Client.getContext().getViewPreferences().getPreferenceList(14, preferenceId);
            // reset is called before the loop so iteration starts from the first item even if the
            // iterator was advanced before.
            ExtIterator iterator = lpl.itemIterator();
            iterator.reset();
            while (iterator.hasNext()) {
                LayoutItem i = (LayoutItem) iterator.next();
                // only show configurations available to the user
                if (!Client.getPreferenceManager().getCorporatePreferenceItemIdSet().containsId(i)
                        || workspace.isAllowed(0, Workspace.toKey(i)))
                    addActionItem(new LayoutItemAction(lpl, i));
            }
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }

        /**
         * Runs each time the parent menu this listener was registered on is selected, so the list
         * reflects items added since the last opening.
         */
        public void menuSelected(MenuEvent e) {
            populate(preferenceId);
        }

        @Override
        public void hideEmptySections() {
        }
    }
}
