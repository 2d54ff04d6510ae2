package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This is a mouse listener used to handle popup menu in the category tree.
 * @exclude
 *
 */
public class CategoryTreeMouseListener extends MouseAdapter
{
	/**
	 * The tree to listen to.
	 */
	public CategoryTree tree;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Throwables are reported here instead of being thrown into the AWT event thread.
		try
		{
			CategoryTree.handleMousePressed(tree, e);
		}
		catch (Throwable exc)
		{
			// The tree field must be set before any events arrive, or the call fails and is only
			// reported.
			ErrorProcessing.reportWithContext(exc,
					"Exception caught in CategoryTree.mousePressed");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		try
		{
			CategoryTree.handleMouseReleased(tree, e);
		}
		catch (Throwable exc)
		{
			ErrorProcessing.reportWithContext(exc,
					"Exception caught in CategoryTree.mouseReleased");
		}
	}
}
