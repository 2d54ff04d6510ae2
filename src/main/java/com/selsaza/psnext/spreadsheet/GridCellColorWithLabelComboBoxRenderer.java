/*
 * Draws a color cell with GridCellColorWithLabelRenderer, while the combo list entries use
 * ColorWithLabelListCellRenderer.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ColorWithLabelListCellRenderer;

public class GridCellColorWithLabelComboBoxRenderer extends GridCellComboBoxRenderer
{

  public GridCellColorWithLabelComboBoxRenderer()
  {
    super(new GridCellColorWithLabelRenderer());
 

        setRenderer(new ColorWithLabelListCellRenderer());
  }

}
