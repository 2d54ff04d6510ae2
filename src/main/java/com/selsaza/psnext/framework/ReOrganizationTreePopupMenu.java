package com.selsaza.psnext.framework;

import java.awt.Component;

/**
 * represents the popup menu for the ReOrganization tree.
 */
public class ReOrganizationTreePopupMenu extends OrganizationTreePopupMenu {
    public static final long serialVersionUID = 1367951518181332528L;
    /**
     * Kept alongside the superclass's organization, so the ReOrganization type is available
     * without a cast.
     */
    private ReOrganization organization2;

    /**
	 * Sets the ReOrganization this menu acts on.
	 */
    public void setReOrganization(ReOrganization reOrganization) {
        // Both references must be set together. Otherwise getReOrganization and the superclass
        // could refer to different objects.
        organization2 = reOrganization;
        super.setOrganization(reOrganization);
    }

    /**
	 * Returns the ReOrganization this menu acts on.
	 */
    public ReOrganization getReOrganization() {
        return organization2;
    }

    /**
	 * displays the popup menu, enabling the action item only when a
	 * ReOrganization is set.
	 */
    @Override
    public void show(Component invoker, int x, int y) {
        // disable the action item if no ReOrganization is set.
        if (getActionItem() == null) {
            // no action item has been set on this menu
        } else if (getReOrganization() == null)
            getActionItem().setEnabled(false);
        else
            getActionItem().setEnabled(true);

        // The enabled state is set before showing so the menu never appears with a stale state.
        super.show(invoker, x, y);
    }
}
