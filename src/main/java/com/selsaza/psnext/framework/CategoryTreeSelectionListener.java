package com.selsaza.psnext.framework;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * This is a tree selection listener used to update the category tree when
 * its selection changes.
 * @exclude
 *
 */
public class CategoryTreeSelectionListener implements TreeSelectionListener
{
	/**
	 * The tree to listen to.
	 */
	public CategoryTree tree;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// The tree field must be set first; the event itself is ignored, and the tree reads its
		// own last selected node.
		tree.onSelectionChanged();
	}
}
