/*
 * Renders a ranking grid cell as a plain label whose text is the cell value, styled and aligned
 * from the grid's renderer info; a renderer built for printing is disabled.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;

public class RankingGridTextCellRenderer extends JLabel implements GridCellRenderer
{

  public Font font = new Font("SansSerif", Font.BOLD, 12);

  public RankingGridTextCellRenderer(boolean isPrintRenderer)
  {
    super();
    setOpaque(true);
    setDoubleBuffered(false);
    setEnabled(!isPrintRenderer);
  }

  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
  }

  @Override
  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    GridCellComponent.applyStyle(info, this);

    info.resolveAlignment(value, null);
    // The alignment is resolved from the value first, then read back and applied to the label.
    setHorizontalAlignment(info.getAlignment());

    setValueText(value);
    return this;
  }

  /**
   * A null cell value shows as empty text rather than the string "null".
   */
  public void setValueText(Object value)
  {
    if (value != null)
    {
      setText(value.toString());
    }
    else
    {
      setText("");
    }
  }

}
