/*
 * Supplies the grid on which cost categories are created and edited. The grid is built over a
 * CostCategoryGridDataModel and a SetupGridColumnModel, and it pins as many leading columns as the
 * column model reports. A double click opens the column editor, and confirming it re-reads the
 * pinned count. Cells of column 0 are drawn by one shared label renderer, which is bound to the
 * row's data provider each time it is requested.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.SolutionGridCellLabelRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

/**
 * <p> CostCategoryGrid shows a grid which is used for creating and editing
 *     cost categories.
 *
 */
public class CostCategoryGrid extends FieldGrid {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("costmgr.CostCategoryGrid");
  private Container container;
  private SolutionGridCellLabelRenderer cellRenderer;

  /**
   * The column model passed in becomes the grid's model, and the casts here and in
   * handleDoubleClick require it to be both a SetupGridColumnModel and a
   * DefaultFieldGridColumnModel.
   */
  public CostCategoryGrid(Sandbox sandbox, Container container, CostCategoryGridDataModel model, SetupGridColumnModel columnModel) {
    super(sandbox, model, null, columnModel, true, true);
    setContainer(container);
    setFitColumns(true);
    // The pinned count is read once here and again only after a confirmed column edit, so pins
    // changed elsewhere are not picked up.
    setFixedColumnCount(((SetupGridColumnModel)getColumnModel()).getPinnedCount());
    // This single renderer instance is returned for every column-0 cell, so each value it was
    // bound to is only valid until the next getCellRenderer call.
    cellRenderer = new SolutionGridCellLabelRenderer(getSandbox());    
  }

  private void setContainer(Container container) {
    this.container = container;
  }

  /**
   * Lets the user edit the grid's columns.
   * @return whether the edit dialog was confirmed
   */
  @Override
  public boolean handleDoubleClick(MouseEvent e) {
    FieldGridColumnModelEditDialog dialog = new FieldGridColumnModelEditDialog(getSandbox(), (DefaultFieldGridColumnModel)getColumnModel(), getSandbox().getPreferenceLists());
    dialog.show();
    if (dialog.isConfirmed()) {
      // The user may have changed which columns are pinned in the dialog, so the fixed column
      // count is refreshed from the column model.
      setFixedColumnCount(((SetupGridColumnModel)getColumnModel()).getPinnedCount());
    }
    return dialog.isConfirmed();
  }
  
  /**
   * get the cell renderer for this grid
   */
  @Override
  public GridCellRenderer getCellRenderer(int row, int column, Object value) {
    // Negative rows and every column except 0 fall through to the default renderer.
    if((row >= 0) && (column == 0)) {
      // Column -1 and createIfNotExisting=false are passed so that drawing a cell looks up the
      // row's provider without ever creating a category.
      FieldDataProvider provider = ((CostCategoryGridDataModel)getDataModel()).getProviderAt(row,-1, false);
      cellRenderer.setBoundValue(provider);  
      return cellRenderer;
    } else {
        return super.getCellRenderer(row, column, value);   
    }
  }

  /**
   * @see FieldGrid#addNotify()
   */
  @Override
  public void addNotify() {
    super.addNotify();
  }

  /**
   * @see FieldGrid#removeNotify()
   */
  @Override
  public void removeNotify() {
    super.removeNotify();
  }
}
