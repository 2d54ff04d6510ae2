package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

/**
 * The listener for grid data
 */
public interface GridDataListener extends EventListener {
  /**
   * Called when a cell value in the model changes.
   */
  public void onDataChanged(GridDataEvent e);
}
