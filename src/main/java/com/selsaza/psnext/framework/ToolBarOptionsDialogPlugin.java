/*
 * Provides an options-dialog page for editing the toolbars of the active dockable component.
 * attachDialog finds the tree node for its preference item. The editor is filled from the
 * component's toolbar item map, the bundle strings and the four toolbar preferences only when the
 * active component sits on that node's tab and provides such a map. When the tab does not match, a
 * centered message is shown instead. reset saves the edits and, when a sandbox was obtained,
 * broadcasts event 149 through it.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ToolBarEditPanel;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ToolBarOptionsDialogPlugin extends ToolBarEditPanel implements UserOptionsDialogPlugin {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.ToolBarOptionsDialogPlugin");

    private Sandbox sandbox;
    private ToolBarPreferenceItem preferenceItem;
    private BundleString[] bundleStrings;

    public ToolBarOptionsDialogPlugin(BundleString[] bundleStrings, ToolBarPreferenceItem preferenceItem) {
        this.bundleStrings = bundleStrings;
        this.preferenceItem = preferenceItem;
    }

    public void attachDialog (UserOptionsMasterDialog dialog) {
        UserOptionsTreeNode node = dialog.findNodeByItem(preferenceItem);
        Verify.assertTrue (node != null);
        if (node != null) {
            long tabId = node.getTabIdFromTree();
            Component c = Client.getActiveComponent();
            // Comparing the tab id ensures the editor fills only from the component that owns the
            // tab this node belongs to.
            if (c instanceof DockableComponent && ((DockableComponent)c).getTabId()==tabId) {
                Verify.assertTrue (c instanceof MasterToolbarItemMapProvider);
                if (c instanceof MasterToolbarItemMapProvider) {
                    MasterToolbarItemMapProvider provider = (MasterToolbarItemMapProvider)c;
                    sandbox = provider.getSandbox();
                    Map map = provider.getItemMap();
                    ToolBarPreference[] prefs = new ToolBarPreference[] {preferenceItem.getMainBar(),
                                                                         preferenceItem.getSecondaryBar(),
                                                                         preferenceItem.getNavBar(),
                                                                         preferenceItem.getInfoBar()};
                    super.populate (map, bundleStrings, prefs);
                }                
            } else {
                // removeAll clears any editor contents before the message label takes the whole
                // panel.
                removeAll();
                setLayout(new BorderLayout());
                JLabel label = new JLabel(resourceBundle.getString("Cannot_edit_or_display_tool"), SwingConstants.CENTER);
                add(label, BorderLayout.CENTER);
            }                     
        } 
    }

    // Implementation

    public boolean isAvailable() { return true; }
    /**
     * sandbox is set only in the branch of attachDialog that fills the editor, so the broadcast is
     * skipped when the editor was never filled.
     */
    public void reset() {
        save();
        if (sandbox!=null)
           sandbox.getEventBroadcaster().broadcast(this, 149);
    }
    public Component asComponent() { return this; }
    
    public void onOptionChanged(UserOptionItem item) {
    }
    
    /**
     * Tab ids 1 and 4 have help keys, while 32768 and every other id return null.
     */
    public String getHelpKey(UserOptionsTreeNode node) {
        if (node.getTabIdFromTree() == 1L) {
            return "dlgOptions.cmpResources.modToolbars.Toolbars";
        }
        else if (node.getTabIdFromTree() == 32768L) {
            return null;
        }
        else if (node.getTabIdFromTree() == 4L) {
            return "dlgOptions.cmpPlanner.modToolbars.Toolbars";
        }
        return null;
    }
}
