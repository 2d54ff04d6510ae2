package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.DockableComponent;

/**
 * The operations a collaboration grid calls back on the view that owns it.
 */
public interface CollaborationGridView
{

	/**
	 * Get the currently active topic tree.
	 */
	public abstract ForumTopicTree getTopicTree();

	/**
	 * Get the currently active node expansion state.
	 */
	public abstract CollaborationNodeExpansionState getExpansionState();

	/**
	 * Show the file of the node at the given row.
	 */
	public abstract void showFileForRow(int row);

	/**
	 * Get the dockable component of this view.
	 */
	public abstract DockableComponent getDockable();

	/**
	 * Register the view for the data source refresh message; a view that needs none does nothing.
	 */
	public default void registerRefreshListener() {
	}

}
