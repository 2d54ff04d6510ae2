package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.projectplanner.MenuBarPreferenceItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MenuEditPanel;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Options dialog page that edits which menu items of a workspace's menu bar are shown (a
 * MenuBarPreferenceItem), as ToolBarOptionsDialogPlugin does for its tool bars.
 */
public class MenuOptionsDialogPlugin extends MenuEditPanel implements UserOptionsDialogPlugin {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.MenuOptionsDialogPlugin");

    private Sandbox sandbox;
    private MenuBarPreferenceItem preferenceItem;

    public MenuOptionsDialogPlugin(MenuBarPreferenceItem preferenceItem) {
        this.preferenceItem = preferenceItem;
    }

    /**
     * The menu tree is filled only when the active component is the dockable tab that matches
     * this options node; otherwise a message is shown in its place.
     */
    public void attachDialog(UserOptionsMasterDialog dialog) {
        UserOptionsTreeNode node = dialog.findNodeByItem(preferenceItem);
        Verify.assertTrue(node != null);
        if (node != null) {
            long tabId = node.getTabIdFromTree();
            Component c = Client.getActiveComponent();
            if (c instanceof DockableComponent && ((DockableComponent) c).getTabId() == tabId
                    && c instanceof MasterToolbarItemMapProvider) {
                MasterToolbarItemMapProvider provider = (MasterToolbarItemMapProvider) c;
                sandbox = provider.getSandbox();
                loadMenuBar(provider.getItemMap(), provider.getMenuBar(), preferenceItem.getMenuBarPreference());
            } else {
                removeAll();
                setLayout(new BorderLayout());
                add(new JLabel(resourceBundle.getString("Cannot_edit_or_display_menu"), SwingConstants.CENTER),
                        BorderLayout.CENTER);
            }
        }
    }

    public boolean isAvailable() {
        return true;
    }

    /** Stores the checked items into the preference and tells the sandbox's listeners (event 149). */
    public void reset() {
        saveChecked();
        if (sandbox != null)
            sandbox.getEventBroadcaster().broadcast(this, 149);
    }

    public Component asComponent() {
        return this;
    }

    public void onOptionChanged(UserOptionItem item) {
    }

    public String getHelpKey(UserOptionsTreeNode node) {
        if (node.getTabIdFromTree() == 1L)
            return "dlgOptions.cmpResources.modMenus.Menus";
        if (node.getTabIdFromTree() == 4L)
            return "dlgOptions.cmpPlanner.modMenus.Menus";
        return null;
    }
}
