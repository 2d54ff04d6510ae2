package com.selsaza.psnext.spreadsheet;

/**
 * Simple interface for column providers.
 */

public interface GridColumnModelProvider {
  /**
   * Gives access to a grid's column model.
   */
  public GridColumnModel getColumnModel();
}
