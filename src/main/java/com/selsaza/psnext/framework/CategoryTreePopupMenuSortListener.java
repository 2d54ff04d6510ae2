package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.Field;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *
 * Provides an ActionListener implementation for the popup menu. This listener
 * calls the
 * {@linkplain CategoryTreePopupMenu com.selsaza.psnext.framework.CategoryTreePopupMenu.sortBy(ComparingField)}
 * method on a specified CategoryTreePopupMenu object.
 * @exclude
 *
 */
public class CategoryTreePopupMenuSortListener implements ActionListener
{
	/**
	 * The field to sort upon.
	 */
	public Field field;

	/**
	 * The menu associated with this listener.
	 */
	public CategoryTreePopupMenu menu;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The field must implement ComparingField, or this cast throws ClassCastException.
		menu.sortBy((ComparingField) field);
	}
}
