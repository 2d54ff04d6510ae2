package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ComparingField;

/**
 * Provides callback methods to be implemented by popup menu event handlers.
 * @exclude
 *
 */
public interface CategoryTreePopupMenuListener
{
	/**
	 * Called with the field chosen from the sort menu.
	 */
	void onSort(ComparingField field);

	/**
	 * Called when the user asks for the tree to be refreshed.
	 */
	void onRefresh();
}
