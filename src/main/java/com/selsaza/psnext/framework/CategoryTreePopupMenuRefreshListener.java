package com.selsaza.psnext.framework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Provides an ActionListener implementation for the popup menu. This listener
 * calls the
 * {@linkplain CategoryTreePopupMenu com.selsaza.psnext.framework.CategoryTreePopupMenu.refresh()}
 * method on a specified CategoryTreePopupMenu object.
 * @exclude
 *
 */
public class CategoryTreePopupMenuRefreshListener implements ActionListener
{
	/**
	 * The menu associated to this listener.
	 */
	public CategoryTreePopupMenu menu;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The menu field must be set before the menu item fires.
		menu.refresh();
	}
}
