package com.selsaza.psnext.framework;

/**
 * Handles events from category trees.
 * @exclude
 *
 */
public interface CategoryTreeListener
{
	/**
	 * Indicates a category has been selected from the category tree.
	 * @param category The selected category.
	 */
	void onCategorySelected(BasicHierarchicalCategory category);
}
