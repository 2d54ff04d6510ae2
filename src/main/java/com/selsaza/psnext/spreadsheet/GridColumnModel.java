package com.selsaza.psnext.spreadsheet;

import java.util.Collections;
import java.util.List;

/**
 * Interface for grid column model used to manage columns for the spreadsheet.
 */

public interface GridColumnModel {

  public boolean isColumnVisible(int col);

  public void moveColumn(int oldCol, int newCol);

  public int getColumnWidth(int col);

  /**
   * Sets the width of a column (-1: the default width). Models whose widths come from elsewhere
   * keep none, and give their own widths still.
   */
  public default void setColumnWidth(int col, int width) {
  }

  public boolean isResizable();

  /** The column settings a row model takes from this model; a model without per-column settings has none. */
  public default List getSettings() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Interface for multi-cell columns
   */
  public interface MultiCol {
    /**
     * Returns how many columns a cell spans, given the row, its actual span and a maximum.
     */
    public int computeSpan(int row, int actual, int max);

    /**
     * Returns the first column of the span that contains col in that row.
     */
    public int getSpanStart(int row, int col);

    public int getSpanEnd(int row, int col);

    /** The most columns one cell may span; a model that sets no limit gives Integer.MAX_VALUE. */
    public default int getMultiColumnCount() {
      return Integer.MAX_VALUE;
    }
  }
}
