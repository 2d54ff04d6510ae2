package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.NavbarButton;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * An action for viewing a panel in the main window.  The instance holds NavbarButton.
 * <p>
 * Updating the state of a view will:
 * <ul>
 * <li> set the menu check state for that view
 * <li> set the navbar button state for that view
 * </ul>
 * @see     ExtAction
 */
public abstract class ViewAction extends ExtAction {
    public NavbarButton navbarButton = new NavbarButton();

    /**
     * Creates the view action with its navbar button.
     */
    public ViewAction(ResourceBundle resourceBundle, String menuKey,
                      String toolTipKey, Icon menuIcon,
                      String navbarButtonKey, Icon navbarButtonIcon,
                      Icon navbarHoverIcon) {
        super(resourceBundle, menuKey, toolTipKey, menuIcon);
        // Binding comes first so the button's state follows this action from the start.
        navbarButton.bindAction(this);                      // action controls state of button
        navbarButton.setTextFromBundle(resourceBundle, navbarButtonKey); // button must match its action
        navbarButton.setButtonIcon(navbarButtonIcon);     // button holds icon
        navbarButton.setHoverIcon(navbarHoverIcon);
        // Registered after text and icons are set, so the button is complete when registered.
        setButton(navbarButton);
    }

    /**
     * Returns true if this view is currently being displayed
     */
    public abstract boolean isChecked();

    /**
     * Set the state of the view change from the menu and/or button provided
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // Both the menu check and the navbar highlight come from this one value, so they cannot
        // disagree.
        boolean checked = isChecked();

        JMenuItem mi = action.getMenuItem();
        // Only check-box menu items get the selected state; other menu items are left unchanged.
        if (mi instanceof ExtJCheckBoxMenuItem) {
            ((ExtJCheckBoxMenuItem) mi).setSelected(checked);
        }

        navbarButton.setHighlighted(checked);
    }
}
