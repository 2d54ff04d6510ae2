/*
 * Callback interface that receives a GridLockEvent through onLockChanged.
 */
package com.selsaza.psnext.spreadsheet;

public interface GridLockListener {
	public void onLockChanged(GridLockEvent e);
}
