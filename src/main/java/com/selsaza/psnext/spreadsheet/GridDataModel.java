package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.HelpInfo;

/**
 * The data model for a Grid
 */
public interface GridDataModel {
  public int getNumRows();

  public int getNumColumns();

  public Object getRowHeaderValue(int row);

  public Object getColumnHeaderValue(int column);

  public HelpInfo getColumnHeaderHelpInfo(int col);

  /**
   * Row and column are indexes from zero up to getNumRows and getNumColumns.
   */
  public Object getCellValue(int row, int column);

  /**
   * The return value reports whether the value was accepted.
   */
  public boolean setCellValue(Object value, int row, int column);

  public boolean isCellEditable(int row, int column);

  /**
   * The return value reports whether the cell was cleared.
   */
  public boolean clear(int row, int column);

  /**
   * Tells the model that a grid has just taken it as its data model (Grid.setDataModel), so it can
   * drop state kept for an earlier layout.
   */
  public default void onModelChanged() {
  }

}
