package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.FieldCellRendererContainer;

/**
 * Get a renderer and a container so that more information can be passed to the
 * renderer.
 */
public interface FieldGridCellRendererProvider {
	GridCellRenderer getRenderer(FieldCellRendererContainer container);
}
