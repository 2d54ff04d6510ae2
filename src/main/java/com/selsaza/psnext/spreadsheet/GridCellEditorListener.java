package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

/**
 * The interface for objects which receive information about the start and stop of the editing of cells in a Grid.
 */
public interface GridCellEditorListener extends EventListener {
	/**
	 * A message to the listener that the editing of has started for the given cell.
	 */
	void editingStarted(GridEditorEvent event);
	
	/**
	 * A message to the listener that the editing of has stopped for the given cell.
	 */
	void editingStopped(GridEditorEvent event);
	
	/**
	 * A message to the listener that the editing of has stopped for the given cell by canceling the cell.
	 */
	void editingCanceled(GridEditorEvent event);
}
