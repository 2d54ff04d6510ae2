/*
 * Action that shows or hides a given nav bar component of a dockable by flipping its current
 * visibility on each trigger. applyEnabled sets the enabled state from the dockable's toolbar
 * preference item: disabled when that item's nav bar list is empty, enabled when it has entries or
 * when the dockable has no such item.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class NavBarToggleAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.NavBarToggleAction");

    public DockableComponent dockable;
    public Component navBar;
    public long itemId;

    public NavBarToggleAction(DockableComponent dockable,
                              Component navBar,
                              long itemId) {
        super(bundle, "Show_Hide_NavBar", "Show_or_Hide_the_NavBar",
              ImageUtil.loadMenuIcon("splitunsplit.png"), null);
        this.dockable = dockable;
        this.navBar = navBar;
        this.itemId = itemId;
    }

    public void actionPerformed(ActionEvent e) {
        // toggle visibility
        boolean state = navBar.isVisible();
        // The new state is the inverse of the one just read, so two triggers bring the bar back to
        // where it started.
        navBar.setVisible(!state);
    }

    @Override
    public void applyEnabled(ExtAction action) {
        // The cast assumes the instance state's item under key 8 is a ToolBarPreferenceItem.
        ToolBarPreferenceItem tbpi =
                (ToolBarPreferenceItem) dockable.getInstanceState().getPreferenceItem(8);
        boolean enabled = true;
        // A null item leaves enabled true, so the toggle stays usable when no toolbar preference
        // exists.
        if (tbpi != null) {
            // disable action if no buttons
            enabled = tbpi.getNavBar().size() > 0;
        }
        // Sets the flag on the action passed in, which need not be this instance.
        action.setEnabled(enabled);
    }

}
