package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

/**
 * Listener notified when the selection of a grid changes.
 */
public interface GridSelectionListener extends EventListener
{
	void onSelectionChanged(GridSelectionEvent event);
}
