/*
 * Paints a button cell as an opaque panel with an ExtJButton filling its center, and returns the
 * same panel for every cell. Each call applies the cell style to the panel and then resets the
 * background to the button background color.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

public class GridButtonRenderer extends JPanel implements GridCellRenderer
{

  private ExtJButton button;

  public GridButtonRenderer(ExtJButton button)
  {
    super();
    this.setLayout(new BorderLayout());
    this.setOpaque(true);
    this.setDoubleBuffered(false);
    this.setBackground(Util.getButtonBackground());
    this.button = button;
    this.button.setFocusPainted(false);
    this.add(button, BorderLayout.CENTER);
  }

  public GridButtonRenderer(Icon icon)
  {
    this(new ExtJButton(icon));
  }

  public ExtJButton getButton()
  {
    return button;
  }

  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    // Applies the cell style, then restores the button background color
    GridCellComponent.applyStyle(info, this);
    // This runs after applyStyle so the button background replaces any background the cell style
    // set.
    this.setBackground(Util.getButtonBackground());
    return this;
  }
}
