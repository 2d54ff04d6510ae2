/*
 * Column model that answers every query with a fixed default: columns hidden, zero width, moves
 * ignored, not resizable.
 */
package com.selsaza.psnext.spreadsheet;

public class GridColumnModelAdapter implements GridColumnModel {
  public boolean isColumnVisible(int col) {
    return false;
  }

  public int getColumnWidth(int col) {
    return 0;
  }

  public void moveColumn(int oldCol, int newCol) {
  }

  public boolean isResizable() {
    return false;
  }
}
