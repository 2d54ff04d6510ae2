/*
 * Called by LockerGridCellEditor with a cell's row and column once its lock is taken.
 */
package com.selsaza.psnext.spreadsheet;

public interface LockerGridCellListener {
  public void cellLockRequested(int row, int col);
}
