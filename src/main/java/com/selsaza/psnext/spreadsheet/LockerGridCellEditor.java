/*
 * Wraps another cell editor so that an edit on an editable cell starts only after the locker's
 * lock is taken; with no locker, editable cells start as the wrapped editor decides.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.Locker;

import java.awt.Rectangle;

public class LockerGridCellEditor extends DelegatingGridCellEditor{
  private Locker locker;
  private LockerGridCellListener listener;

  public LockerGridCellEditor(GridCellEditor editor, Locker l, LockerGridCellListener lockListener) {
    super(editor);
    locker = l;
    listener = lockListener;
  }

  public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle cellBounds) {
    if (info.isCellEditable() && super.isEditStart(info, row, col, cellBounds)) {
      if (locker == null) {
        return true;
      } else if (!Locker.Helper.tryLock(locker)) {
        return false;
      } else {
        listener.cellLockRequested(row, col);
      }
    } else {
      return false;
    }
    return super.isEditStart(info, row, col, cellBounds);
  }

}
