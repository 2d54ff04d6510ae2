/*
 * Callback a progress panel invokes when the user presses cancel.
 */
package com.selsaza.psnext.util;

public interface WorkerProgressPanelContainer
{
	public void getFieldData();
}
