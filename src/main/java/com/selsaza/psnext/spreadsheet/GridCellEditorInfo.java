package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

/**
 * A container for all the display properties of a type to be rendered in a
 * grid. In additional to the GridCellRendererInfo properties we have the
 * event that started the edit of the cell, and whether the cell is editable.
 *
 */
public class GridCellEditorInfo extends GridCellRendererInfo {

	private EventObject event;
	private boolean editing;
	/** The edited text runs right to left (the editor takes that orientation). */
	public boolean rightToLeft;
	/**
	 * Constructor for a cell with the parentpane grid.
	 *
	 * @param pane The parentpane grid for the cell
	 */
	public GridCellEditorInfo(Grid pane) {
		super(pane);
	}

	/**
	 * Return the event that started the edit of the cell.
	 *
	 * @return the event
	 */
	public EventObject getEvent() {
		return event;
	}

	/**
	 * Set the event that started the edit of the cell.
	 *
	 * @param event the event
	 */
	public void setEvent(EventObject event) {
		this.event = event;
	}
	
	/**
	 * Return true if the editor is current enabled.
	 * @return true if the editor is enabled.
	 */
	@Override
	public boolean isCellEditable() {
		// Editability here comes from setEditing and not from the renderer info; it defaults to
		// false.
		return editing;
	}

	/**
	 * Set whether the editor is currently enabled.
	 * @param flag true if the editor is enabled.
	 */
	public void setEditing(boolean flag) {
		editing = flag;
	}
}
