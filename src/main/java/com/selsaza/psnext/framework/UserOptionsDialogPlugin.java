package com.selsaza.psnext.framework;

import java.awt.Component;

/**
 * Defines an interface for building plugins for configuring <em>User Options</em> items.
 */
public interface UserOptionsDialogPlugin{

	/**
	 * Attaches a dialog to this plugin in order to support its functionality.
	 * @param masterDialog The dialog.
	 */
	void attachDialog(UserOptionsMasterDialog masterDialog);

	/**
	 * Returns whether this PanelPlugin is visible (available).
	 * 
	 * @return Return true to indicate visibility to current user; otherwise false.
	 */
	boolean isAvailable();

	/**
	 * Informs the display that it needs to reset itself because it's filler may 
	 * have changed elsewhere.
	 */
	void reset();

	/**
	 * Returns the Component interface for this display.
	 * @return The Component for this panel.
	 */
	Component asComponent();

	/**
	 * Notifies the Plugin that one of its Options has changed.
	 * @param item The option that has changed.
	 */
    void onOptionChanged(UserOptionItem item);
  
	/**
	 * Returns the help key of the page to display for this plugin.
	 * @return Help key of the page to display.
	 */
	String getHelpKey(UserOptionsTreeNode node);
    
}
//--- end interface UserOptionsDialogPlugin
