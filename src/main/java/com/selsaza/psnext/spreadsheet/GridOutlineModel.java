package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Outliner;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Base for outline behaviour on a grid: wraps cell renderers and editors in the outline column
 * with node panels, toggles expansion through the outliner, and widens selections to cover rows
 * under collapsed nodes.
 */
public abstract class GridOutlineModel implements OutlineAdjustmentListener, GridCellExpander, GridSelectionListener
{
	public Grid					grid;
	public IndexerGridRowDataModel	dataModel;
	public Outliner				outliner;
	public OutlineNodeRenderer	outlineNodeRenderer;
	public OutlineNodeEditor		nodeEditor;
	
	/**
	 * Reentrancy guard for onSelectionChanged; selectCollapsedSubtrees fires a selection event of
	 * the same type, which would otherwise recurse.
	 */
	public boolean			handlingSelection = false;
	
	/**
	 * Constructor for the supplied grid and dataModel.
	 * 
	 * @param grid
	 *            Grid with this model
	 * @param dataModel
	 *            Data model for this model
	 */
	public GridOutlineModel (Grid grid, IndexerGridRowDataModel dataModel)
	{
		this.grid = grid;
		this.dataModel = dataModel;
		
		// Create the rendering model for the grid. It will wrap the
		// existing model and provide outlining.
		OutlineNodeIconProvider nodeIconProvider = getIconProvider();
		// getOutliner() is called here, during construction, so an overriding createOutliner must
		// not depend on subclass fields that are not yet assigned.
		outlineNodeRenderer = new OutlineNodeRenderer(new GridCellLabelRenderer(), getOutliner());
		outlineNodeRenderer.getNodePanel().setIconProvider(nodeIconProvider);
		
		// Create the editor model for the grid. It will wrap the existing model
		// and provide outlining.
		nodeEditor = new OutlineNodeEditor(new GridCellTextEditor(), getOutliner());
		nodeEditor.getNodePanel().setIconProvider(nodeIconProvider);
		// Expand and collapse clicks on the node editor come back to adjustmentChanged on this
		// model.
		nodeEditor.addAdjustmentListener(this);
	}
	
	/**
	 * Checks to see if the column is an outlined column
	 */
	public abstract boolean isOutlineColumn(int vColumn);
	
	/**
	 * Get's the NodeIconProvider for outline icons
	 */
	public abstract OutlineNodeIconProvider getIconProvider();
	
	/**
	 * Checks to see if the node is collapsed or not
	 */
	public abstract boolean isCollapsible(Object node);
	
	public Object getRowObject(int row)
	{
		return dataModel.getRowData(row);
	}
	
	public Outliner createOutliner()
	{
		return new DefaultOutliner();
	}
	
	/**
	 * Get the outliner for the Grid
	 */
	public final Outliner getOutliner()
	{
		// Lazily created, so the outliner exists even when first asked for from within the
		// constructor.
		if (outliner == null)
			outliner = createOutliner();
		return outliner;
	}
	
	/**
	 * Gets a grid cell renderer2.
	 * 
	 * @param nRowIndex
	 *            Row for which the renderer is created.
	 * @param hColumn
	 *            Column to which the renderer applies.
	 */
	public GridCellRenderer getCellRenderer2(GridCellRenderer cellRenderer, int nRowIndex, int hColumn, Object object)
	{
		// One shared renderer instance is reconfigured for every cell, so the returned renderer is
		// only valid until the next call.
		if (isOutlineColumn(hColumn))
		{
			outlineNodeRenderer.setContentRenderer(cellRenderer);
			outlineNodeRenderer.setNode(getRowObject(nRowIndex));
			cellRenderer = outlineNodeRenderer;
		}
		return cellRenderer;
	}
	
	/**
	 * Gets a grid cell editor2.
	 * 
	 * @param nRowIndex
	 *            Row for which the editor is created.
	 * @param hColumn
	 *            Column to which the editor applies.
	 */
	public GridCellEditor getCellEditor2(GridCellEditor cellEditor, int nRowIndex, int hColumn, Object object)
	{
		if (isOutlineColumn(hColumn))
		{
			// The shared node editor is rebound to the given editor and row each time, as with the
			// renderer.
			nodeEditor.setEditor(cellEditor);
			nodeEditor.setNodeValue(getRowObject(nRowIndex));
			cellEditor = nodeEditor;
		}
		return cellEditor;
	}
	
	/**
	 * Expands the node of the row when it is not expanded and the column is
	 * the outline column. Returns true if the node was expanded.
	 */
	@Override
	public boolean canExpandRow(int nRowIndex, int hColumn)
	{
		boolean bHandled = false;
		
		// Determine if we should expand based on the tree being collapsed
		Object object = getRowObject(nRowIndex);
		// hasChildrenOf false is read as "collapsed"; the same toggle in adjustmentChanged handles
		// both expand and collapse, so this only picks the direction.
		if (object != null && getOutliner().hasChildrenOf(object) == false && isOutlineColumn(hColumn))
		{
			// Perform the expansion. We fire the adjustment events to allow
			// existing listeners to pick up the change.
			OutlineAdjustmentEvent event = new OutlineAdjustmentEvent(object);
			adjustmentChanged(event);
			
			// Fire an update to redraw the cells
			grid.fireDataChanged(new GridDataEvent(grid, nRowIndex, hColumn));
			bHandled = true;
		}
		
		return bHandled;
	}
	
	/**
	 * Mirror of canExpandRow: acts only when the node currently shows children.
	 */
	@Override
	public boolean canCollapseRow(int nRowIndex, int hColumn)
	{
		boolean bHandled = false;
		
		// Determine if we should collapse based on the node being expanded
		Object object = getRowObject(nRowIndex);
		if (object != null && getOutliner().hasChildrenOf(object) == true && isOutlineColumn(hColumn))
		{
			// Perform the collapse. We fire the adjustment events to allow
			// existing listeners to pick up the change.
			OutlineAdjustmentEvent event = new OutlineAdjustmentEvent(object);
			adjustmentChanged(event);
			
			// Fire an update to redraw the cells
			grid.fireDataChanged(new GridDataEvent(grid, nRowIndex, hColumn));
			bHandled = true;
		}
		
		return bHandled;
	}
	
	/**
	 * Only reports whether a drill-up could apply; nothing is changed.
	 */
	@Override
	public boolean canCollapseColumn(int nRowIndex, int hColumn)
	{
		boolean bHandled = false;
		
		// Determine if the drill-up should be called
		Object object = getRowObject(nRowIndex);
		if (object != null && getOutliner().isExpandable(object) && isOutlineColumn(hColumn))
		{
			// Don't do anything yet, just return true.
			bHandled = true;
		}
		
		return bHandled;
	}
	
	/**
	 * Only reports whether a drill-down could apply; nothing is changed.
	 */
	@Override
	public boolean canExpandColumn(int nRowIndex, int hColumn)
	{
		boolean bHandled = false;
		
		// Determine if the drill-down should be called
		Object object = getRowObject(nRowIndex);
		if (object != null && getOutliner().hasChildrenOf(object) == false && isOutlineColumn(hColumn))
		{
			// Don't do anything yet, just return true.
			bHandled = true;
		}
		
		return bHandled;
	}
	
	/**
	 * Adjustment requested for the specified object.
	 */
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent event)
	{
		// Get the object. If there is an object expand or collapse the tree.
		Object object = event.getSource();
		
		// Non-expandable nodes are ignored, so events for leaves do nothing.
		if (getOutliner().isExpandable(object))
		{
			// Despite the name, true here means the node is currently expanded (it has children
			// shown), so the next line flips it.
			boolean wasCollapsed = getOutliner().hasChildrenOf(object);
			getOutliner().setExpanded(object, !wasCollapsed);
			
			// Turn off editing.
			nodeEditor.fireEditingCancelled();
			
			// Notify grid that data has changed
			dataModel.reset();
			
			// After a collapse, a type 4 selection event makes onSelectionChanged extend the
			// selection over the hidden subtree rows.
			if (wasCollapsed)
			{
				grid.fireSelectionChanged(new GridSelectionEvent(grid, 4, -1, -1));
			}
			
			grid.repaint();
		}
	}
	
	/**
	 * Selection changed, check for extended to handle selecting rows for
	 * collapsed nodes
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent event)
	{
		// Only type 4 selection events are handled, and none while already handling one.
		if (event.type == 4 && handlingSelection == false)
		{
			handlingSelection = true;
			// Get the sender
			Grid grid = (Grid) event.getSource();
			
			// Examine the selected ranges. We need to look at ranges selected
			// when we are visually collapsed. When a selected range is parented
			// by a collapsed node above it, then we convert the range to the
			// number of nodes selected plus the node height of any expanded
			// nodes hidden from view, plus one more if the parent node is
			// selected.
			selectCollapsedSubtrees(grid);
			
			// Not reset in a finally block, so an exception in selectCollapsedSubtrees leaves the
			// flag set and later type 4 events are ignored.
			handlingSelection = false;
		}
	}
	
	/**
	 * Selects subtrees of collapsed nodes.
	 */
	private void selectCollapsedSubtrees(Grid grid)
	{
		// Used as a flag: nonzero once any subtree range has been added.
		int hasCollapsedSubtrees = 0;
		
		// Get the outliner (for the getHeight() method) and create a map
		// that we'll use to track collapsable nodes.
		Outliner outliner = getOutliner();
		// Identity map so that nodes are matched by reference, not by equals().
		IdentityHashMap collapsableNodes = new IdentityHashMap();
		
		// Note that if we just used the source of the event, we would
		// only detect new selection, not old selection under which
		// a row might change from expandable to collapsible.
		// Collect all the collapsable nodes in the source selection.
		// These will be the collapsable nodes that we will process.
		ExtIterator iterator = grid.getSelectionIterator(true);
		// rowsOnly false: rows of every selection rectangle count, not just whole-row selections.
		Collection objects = GridRowDataModel.Utilities.collectRowData(dataModel, iterator, false,
				new ArrayList());
		for (Iterator objectIterator = objects.iterator(); objectIterator.hasNext();)
		{
			Object object = objectIterator.next();
			
			if (outliner.isExpandable(object) && isCollapsible(object))
				collapsableNodes.put(object, null);
		}
		
		// Now examine each row of data until we
		// a) find every node, or
		// b) run out of rows in the data.
		// For collapsed nodes, set the selection and do not look at
		// any below.
		int rowCount = dataModel.getNumRows();
		// Stops early once every selected collapsible node has been found.
		for (int iRow = 0; iRow < rowCount && !collapsableNodes.isEmpty(); ++iRow)
		{
			// Get the row data.
			Object object = getRowObject(iRow);
			
			// If there's no row data
			if (object == null)
				continue;
			
			// Get the level of the node.
			int nLevel = outliner.getLevelOf(object);
			
			// If the node is collapsable
			if (collapsableNodes.containsKey(object))
			{
				// Don't see it again.
				collapsableNodes.remove(object);
				
				// Skip subtree of node.
				int hRow = iRow + 1;
				// The subtree is the run of following rows whose level is deeper than the node's
				// level; the first row at the same or a shallower level ends it.
				for (; hRow < rowCount; ++hRow)
				{
					Object row = getRowObject(hRow);
					if (outliner.getLevelOf(row) <= nLevel)
						break;
				}
				
				// Is this right? Just because the node is collapsed and
				// has a sub-tree doesn't mean that the user has selected the
				// sub-tree. If the user selected all the nodes, including the
				// nodes in the collapsed sub-tree, then the user knows there
				// is a sub-tree because they can see the collapsed node.
				
				// Select the subtree.
				if (hRow > iRow + 1)
				{
					// x and width of -1 denote whole rows. Example: node at row 3 with children at
					// rows 4 and 5 gives y 4, height 2.
					grid.addSelection(new Rectangle(-1, iRow + 1, -1, hRow - (iRow + 1)), false);
					hasCollapsedSubtrees = 1;
					
					// Continue with the first row after the subtree
					iRow = hRow - 1;
				}
			}
		}
		
		// One event for all added ranges; it is type 4 and would re-enter onSelectionChanged but
		// for the handlingSelection guard.
		if (hasCollapsedSubtrees != 0)
		{
			// Fire the selection change for the agglomerated block selection.
			grid.fireSelectionChanged(new GridSelectionEvent(grid, 4, Integer.MAX_VALUE, Integer.MAX_VALUE));
		}
	}
	
	/**
	 * Adds the row objects of the whole rows selected in the grid to the given
	 * collection and returns it. Duplicate rows in the selection are added
	 * once.
	 */
	public Collection collectVisibleRows(Collection rowSet)
	{
		// rowsOnly true: only rectangles with x == -1, i.e. whole-row selections, contribute.
		return GridRowDataModel.Utilities.collectRowData(dataModel, grid.getSelectionIterator(true), true, rowSet);
	}
	
	/**
	 * Returns the set of row objects of the whole rows selected in the grid,
	 * or null if there is no grid.
	 */
	public HashSet getSelectedObjects()
	{
		if (grid != null)
		{
			Collection rowModel = collectVisibleRows(new HashSet());
			// The cast holds because the collection passed in is the HashSet created on the line
			// above.
			return (HashSet) rowModel;
		}
		
		return null;
	}
	
	/**
	 * Sets the selected rows for the datamodel.
	 */
	public void setSelectedObjects(HashSet objects)
	{
		if (grid != null)
		{
			// index is the row position in the data model's iteration order and is taken as the
			// grid row number.
			int index = 0;
			int count = 0;
			int[] rows = new int[16];
			
			// Iterate to change the selection. Every row whose object is in
			// the given set is selected.
			ExtIterator iterator = dataModel.createRowIterator();
			for (iterator.reset(); iterator.hasNext(); ++index)
			{
				if (objects.contains(iterator.next()))
				{
					// Update the rows dynamic array
					if (count >= rows.length)
					{
						int[] old = rows;
						// Grows by half when full, e.g. 16 to 24 to 36.
						rows = new int[rows.length * 3 / 2];
						System.arraycopy(old, 0, rows, 0, count);
					}
					rows[count++] = index;
				}
			}
			
			// If there are any samples, set the selection
			if (count > 0)
			{
				int[] correctRows = new int[count];
				System.arraycopy(rows, 0, correctRows, 0, count);
				// With no match the current grid selection is left unchanged.
				grid.setSelectedRows(correctRows);
			}
		}
	}
	
	/**
	 * Returns true if object is an outline parent node.
	 */
	public boolean isOutlineParent(Outliner outliner, Object object)
	{
		return outliner.isExpandable(object);
	}
	
	/**
	 * Returns a map of object and boolean values where the object has child
	 * nodes. Use setExpansionStates(HashMap) to restore the state after the tree
	 * changes.
	 */
	public HashMap getExpansionStates()
	{
		
		// Keys are the row objects; values are Boolean results of hasChildrenOf, i.e. true when
		// expanded.
		HashMap nodes = new HashMap();
		if (grid == null)
			return nodes;
		
		Outliner outliner = getOutliner();
		
		// Iterate the rows in order to get the positions and levels of
		// the rows in relation to the displayed hierarchy
		ExtIterator iterator = dataModel.createSearchIterator();
		for (iterator.reset(); iterator.hasNext(); /* */)
		{
			Object object = iterator.next();
			
			if (isOutlineParent(outliner, object))
				nodes.put(object, outliner.hasChildrenOf(object));
		}
		
		// Return the mapping of position (level) to expanded.
		return nodes;
	}
	
	/**
	 * Sets the expansion state of the node.
	 */
	public void setExpansionState(Outliner outliner, Object object, boolean b)
	{
		outliner.setExpanded(object, b);
	}
	
	/**
	 * Restores the expansion mapping onto this outline model.
	 * 
	 * @param nodeMap
	 *            Mapping of position object to expanded flag.
	 */
	public void setExpansionStates(HashMap nodeMap)
	{
		if (grid == null)
			return;
		
		// Get the outliner.
		ExtIterator iterator = dataModel.createSearchIterator();
		Outliner outliner = getOutliner();
		
		// Now expand any expandable nodes using the map if possible.
		for (iterator.reset(); iterator.hasNext(); /* */)
		{
			Object object = iterator.next();
			
			if (outliner.isExpandable(object))
			{
				// Nodes missing from the map keep their current state.
				Boolean expanded = (Boolean) nodeMap.get(object);
				if (expanded != null)
					setExpansionState(outliner, object, expanded.booleanValue());
			}
		}
	}
	
	public static class OutlineColumnObjects
	{
		/**
		 * Membership is tested by identity, not equals(); null objects are never stored.
		 */
		public ArrayList	objects	= new ArrayList(3);
		
		public void addObject(Object object)
		{
			if (object != null)
				objects.add(object);
		}
		
		public boolean containsObject(Object object)
		{
			for (Iterator iter = objects.iterator(); iter.hasNext();)
			{
				Object object2 = iter.next();
				if (object == object2)
					return true;
			}
			return false;
		}
	}
}
