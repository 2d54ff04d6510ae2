package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.FieldCellEditorContainer;

/**
 * Provides an editor from a container that holds the Field and Provider of
 * the cell.
 */
public interface FieldGridCellEditorProvider extends
		FieldGridCellRendererProvider {
	/**
	 * Extends the renderer provider, so a field that gives an editor also gives a renderer.
	 */
	public GridCellEditor getEditor(FieldCellEditorContainer container);
}
