package com.selsaza.psnext.util;

import javax.swing.JPopupMenu;

/**
 * JPopupMenu subclass whose menu items get names derived from the menu name.
 */
public class ExtJPopupMenu extends JPopupMenu {

	public ExtJPopupMenu() {
		super();
	}

	// adds a menu item for the action, without icon or tooltip
	public ExtJMenuItem createMenuItem(ExtAction action) {
		ExtJMenuItem item = new ExtJMenuItem(action);
		add(item);
		// Icons and tooltips are cleared after the item is added, so they are removed even if the
		// action supplies them.
		item.setIcon(null);
		item.setToolTipText(null);
		// The item name is the menu name followed by the action's resource key; a menu with no
		// name produces a "null" prefix.
		item.setName(getName() + action.getResourceKey());
		return item;
	}
}
