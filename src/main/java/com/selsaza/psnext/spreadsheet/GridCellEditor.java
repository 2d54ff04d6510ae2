package com.selsaza.psnext.spreadsheet;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * Grid cell editors provide a component to edit certain classes of cells, and
 * ways to access the value in the editor component. When a cell is starting to
 * be edited, the editor's prepareEditor() method should be called to set up an
 * internal editor and show the value in that editor. When the editor is
 * installed as a floating component over the cell, prepareEditor should get
 * called again so the renderer widget can be restyled properly.
 * 
 * 
 */
public interface GridCellEditor {

	/**
	 * An editor that knows how to edit text can implement this interface if it is
	 * possible to toggle between text and read only display.
	 * 
	 * 
	 */
	public interface EditableTextContainer {
		/**
		 * Set whether the component is editable.
		 * 
		 * @param editable True if the component is editable, and false otherwise.
		 */
		public void setEditable3(boolean editable);
	}

	/**
	 * An convenience method to retrieve the editor component that maybe associated
	 * with the cell value.
	 * 
	 * @param rowProperties The properties of the cell being edited.
	 * @param aValue The value of the cell to be edited.
	 * @return the component used to paint the current editor.
	 */
	public Component prepareEditor(GridCellEditorInfo rowProperties, Object aValue);

	/**
	 * Return the bounds within the grid, for the live cell editor. This bounds
	 * might be different from the cell bounds, for example to make a text editor
	 * just big enough for the text.
	 * 
	 * @param view The components's CellPane.
	 * @param cellBounds The cell bounds in view coordinates.
	 * @return The editor bounds in view coordinates, or null, if the editor
	 *         should not be installed by the Grid
	 */
	public Rectangle getEditorBounds(Grid.CellPane view, Rectangle cellBounds);

	/**
	 * Return the bounds within the grid, for the button of a button editor.
	 * 
	 * @param view The components's CellPane.
	 * @param cellBounds The cell bounds in view coordinates.
	 * @return The button bounds in view coordinates, or null, if the button
	 *         should not be installed by the Grid
	 */
	public Rectangle getButtonBounds(Grid.CellPane view, Rectangle cellBounds);

	/**
	 * Set the component name, for testing purposes.
	 * 
	 * @param name for the component
	 */
	void setName3(String name);

	/**
	 * Return true if the editor has an edit action (its value is different than
	 * the last value passed into setValue3, or reset, where false otherwise.
	 * 
	 * @return true if the editor has been edited.
	 */
	boolean hasEdit();

	/**
	 * Reset the edit. Typically this would be called when a cell editor stopped
	 * events are triggered.
	 */
	void resetEdit();

	/**
	 * Return the value of the editor.
	 * 
	 * @return the value of the editor.
	 */
	Object getValue3();

	/**
	 * Set the value of the editor.
	 * 
	 * @param value the value of the editor.
	 */
	void setValue3(Object value);

	/**
	 * Return true if an edit operation should start for the cell at the given row
	 * and column.
	 * 
	 * @param rowProperties The properties of the current cell.
	 * @param row The row coordinate of the cell.
	 * @param column The column coordinate of the cell.
	 * @param btnBnds The bounds of the button in pane coordinates.
	 * @return true if a cell editor may exist at the given coordinates.
	 */
	boolean isEditStart(GridCellEditorInfo rowProperties, int row, int column, Rectangle btnBnds);

	/**
	 * Focus the editing component. If the grid can have multiple components in it
	 *  cell, then set the "next forcusable component" property of the editor component to 
	 * the given component.
	 * 
	 * @param startedBy the event that triggered the edit (if any).
	 * @param next the next focusable component
	 * @param rowProperties the row properties for the display
	 */
	void focusEditor(EventObject startedBy, Component next, GridCellEditorInfo rowProperties);

	/**
	 * Return true if the event is one that should trigger editing of the cell.
	 * 
	 * @param startedBy the event that might start editing
	 * @return true if the event should start editing, false otherwise
	 */
	boolean shouldStartEdit(EventObject startedBy);
	
	/**
	 * Add a GridEditoListener to this editor, to be notifie when the editing is started or stopped.
	 * @param listener the GridEditorListener that is to be notified 
	 */
	void addEditorListener(GridCellEditorListener listener);
	
	/**
	 * Remove a GridEditoListener from this editor.
	 * @param listener the GridEditorListener to remove
	 */
	void removeEditorListener(GridCellEditorListener listener);

	/**
	 * Return true if the button should be visible.
	 * 
	 * @param showAll True if all buttons are to be shown.  
	 * @return true if the button should be visible, false otherwise.
	 */
	public boolean isButtonVisible(boolean showAll);

	/**
	 * Whether the editor must be built again for the cell: editors whose content is made from the
	 * cell's data (a combo box's choices) are rebuilt when that data changed; others never.
	 */
	default boolean needsRebuild(boolean dataChanged) {
		return false;
	}
}
