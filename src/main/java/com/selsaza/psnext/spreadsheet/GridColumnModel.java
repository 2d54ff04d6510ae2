package com.selsaza.psnext.spreadsheet;

/**
 * Interface for grid column model used to manage columns for the spreadsheet.
 */

public interface GridColumnModel {

  public boolean isColumnVisible(int col);

  public void moveColumn(int oldCol, int newCol);

  public int getColumnWidth(int col);

  public boolean isResizable();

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
  }
}
