/*
 * Event that carries the source plus the row and column of a data change, as public mutable
 * fields.
 */
package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

/**
 * The event object generated from GridDataModel
 */
public class GridDataEvent extends EventObject {
  public int row;

  public int column;

  public GridDataEvent(Object source, int row, int column) {
    super(source);
    this.row = row;
    this.column = column;
  }
}
