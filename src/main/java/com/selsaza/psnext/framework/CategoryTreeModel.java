package com.selsaza.psnext.framework;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A default tree model for the CategoryTree, used to ensure selection and text
 * field is refreshed when the root is changed.
 * @exclude
 *
 */
public class CategoryTreeModel extends DefaultTreeModel
{
	/**
	 * Serial version UID.
	 */
	public static final long serialVersionUID = -2573081622023476168L;

	/**
	 * A reference to the owner (the category tree)
	 */
	private transient CategoryTree tree = null;

	/**
	 * Creates a new model for a category tree.
	 */
	public CategoryTreeModel()
	{
		// The model starts with no root, so the tree is empty until setRoot is called.
		super(null);
	}

	/**
	 * @return The category tree associated with this model.
	 */
	private CategoryTree getTree()
	{
		return tree;
	}

	/**
	 * Update and resets the tree.
	 * @param newRoot the new root to set
	 */
	@Override
	public void setRoot(TreeNode newRoot)
	{
		super.setRoot(newRoot);
		// The tree is refreshed only when one is associated with this model. Selecting row 0 picks the new root,
		// then the text field and listener are refreshed explicitly.
		if (getTree() == null)
		{
			return;
		}
		getTree().setSelectionRow(0);
		getTree().onSelectionChanged();
		getTree().repaint();
	}
}
