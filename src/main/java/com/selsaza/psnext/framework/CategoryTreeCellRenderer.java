package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * This class provides a tree cell renderer for category trees.
 * @exclude
 *
 */
public class CategoryTreeCellRenderer extends ExtDefaultTreeCellRenderer
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			 boolean selected, boolean expanded, boolean leaf, int row,
			 boolean hasFocus)
	{
		Component result = super.getTreeCellRendererComponent(tree,
			value, selected, expanded, leaf, row, hasFocus);

		// Non-category values keep the superclass rendering unchanged, including its background
		// and tooltip.
		if (!(value instanceof BasicHierarchicalCategory))
			return result;

		BasicHierarchicalCategory category = (BasicHierarchicalCategory) value;
		// This check always passes, because instanceof above has already excluded null.
		if (category != null)
			setToolTipText(category.getPathString());

		// Uses the non-selection text color as the background color
		setBackground(textNonSelectionColor);

		return this;
	}
}
