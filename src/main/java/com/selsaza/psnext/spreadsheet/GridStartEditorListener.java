package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

/**
 * Represents a listener to an associated GridCellEditor. 
 * Interested classes can trigger the start of a nested editor by registering a GridStartEditorListener.
 */
public interface GridStartEditorListener extends EventListener
{
	public void onStartEditor(GridStartEditorEvent event);
}
