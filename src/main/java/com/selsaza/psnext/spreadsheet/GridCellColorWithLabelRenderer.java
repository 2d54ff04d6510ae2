/*
 * Paints a cell as an opaque label, returning the same label every time. A Color value gets a 16
 * by 12 ColorIcon and its color name from ColorUtilities.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ColorIcon;
import com.selsaza.psnext.util.ColorUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

public class GridCellColorWithLabelRenderer extends JLabel implements GridCellRenderer
{

  public GridCellColorWithLabelRenderer()
  {
    super();
    setOpaque(true);
    setDoubleBuffered(false);
  }

  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    GridCellComponent.applyStyle(info, this);
    if (value instanceof Color)
    {
      Color color = (Color) value;
      setIcon(new ColorIcon(color, 16, 12));
      setText(ColorUtilities.getColorName(color));
    }
    else
    {
      setIcon(null);
      // Other values lose the icon and show their toString. Null takes its text from
      // ColorUtilities.getColorName(null).
      setText(value != null ? value.toString() : ColorUtilities.getColorName(null));
    }
    return this;
  }
}
