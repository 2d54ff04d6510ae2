package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

import javax.swing.JPopupMenu;

/**
 * This class provides a generic pop-up menu for CategoryTree classes, with some
 * methods allowing to make it event-driven.
 * @exclude
 *
 */
public class CategoryTreePopupMenu extends JPopupMenu
{
	/**
	 * Serial id.
	 */
	public static final long serialVersionUID = -203469218498941293L;

	/**
	 * Resources for this popup menu.
	 */
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName("framework.CategoryTreePopupMenu");

	/**
	 * The listener for this menu.
	 */
	private CategoryTreePopupMenuListener listener;

	/**
	 * Getter.
	 * @return The listener for sort menu events.
	 */
	public CategoryTreePopupMenuListener getListener()
	{
		return listener;
	}

	/**
	 * Called from a CategoryTreePopupMenuSortListener instance.
	 *
	 * @param field The field to sort upon.
	 */
	public void sortBy(final ComparingField field)
	{
		try
		{
			// With no listener set, sorting does nothing; listener failures are reported instead
			// of being thrown.
			if (getListener() != null)
				getListener().onSort(field);
		}
		catch (Throwable e)
		{
			ErrorProcessing.reportWithContext(e, "Error in CategoryTreePopupMenu.sortBy()");
		}
	}

	/**
	 * Refresh the tree from the popup menu.
	 */
	public void refresh()
	{
		// Unlike sortBy, exceptions thrown by the listener here are not caught.
		if (getListener() != null)
			getListener().onRefresh();
	}
}
