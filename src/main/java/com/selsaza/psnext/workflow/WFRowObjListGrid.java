/*
 * Abstract grid base passing two true flags to RowObjectListGrid; saveRows only stops cell editing
 * and always reports success.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.spreadsheet.RowObjectListGrid;

import java.util.List;

public abstract class WFRowObjListGrid extends RowObjectListGrid {

  /**
   * Contructor
   * @param rows
   */
  public WFRowObjListGrid(List rows) {
    super(rows, true, true);
  }

  public boolean saveRows() {
    super.stopEditing();
    return true;
  }
  
}
