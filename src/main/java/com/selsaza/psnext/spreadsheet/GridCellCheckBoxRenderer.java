/*
 * Paints a boolean cell as a checkbox centered in an opaque panel, and reuses that one checkbox
 * and panel for every cell. Each call styles both components and re-enables the checkbox. It then
 * disables the checkbox for a read-only grid cell that has no icon, sets the selection and applies
 * the icon. Only a Boolean true shows checked. Text positions change only when an icon is present.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtGridBagLayout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A GridCellCheckBoxRenderer has a checkbox centered to represent the cell value
 * 
 */
public class GridCellCheckBoxRenderer extends JPanel implements GridCellRenderer
{
  private JCheckBox checkBox;

  public GridCellCheckBoxRenderer()
  {
    super();
    this.setLayout(new ExtGridBagLayout());
    this.setOpaque(true);

    checkBox = new JCheckBox();
    checkBox.setFocusPainted(false);
    checkBox.setHorizontalAlignment(SwingConstants.CENTER);

    add(checkBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  }
  
  public JCheckBox getCheckBox()
  {
    return checkBox;
  }
  
  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    // Applies the cell style to the checkbox
    GridCellComponent.applyStyle(info, checkBox);
    // Applies the cell style to the panel
    GridCellComponent.applyStyle(info, this);
    // Re-enabling first is needed because the checkbox is shared; otherwise a read-only cell would
    // leave later editable cells greyed out.
    checkBox.setEnabled(true);
    
    // Disables the checkbox when the cell of a grid is not editable, unless we have an icon
    if (info.getGrid() != null && ! info.isCellEditable() && info.getIcon() == null)
      checkBox.setEnabled(false);
        
    setCellValue(value);

    // A null icon returns the checkbox to its normal box drawing.
    checkBox.setIcon(info.getIcon());
    // Without an icon, the text positions keep whatever an earlier icon cell left.
    if (info.getIcon() != null)
    {
      switch (info.getTextPosition())
      {
        case -1 : // no text
          checkBox.setText("");
          break;
        case SwingConstants.TOP :
          checkBox.setVerticalTextPosition(SwingConstants.TOP);
          checkBox.setHorizontalTextPosition(SwingConstants.CENTER);
          break;
        case SwingConstants.BOTTOM :
          checkBox.setVerticalTextPosition(SwingConstants.BOTTOM);
          checkBox.setHorizontalTextPosition(SwingConstants.CENTER);
          break;
        case SwingConstants.LEADING :
          checkBox.setVerticalTextPosition(SwingConstants.CENTER);
          checkBox.setHorizontalTextPosition(SwingConstants.LEADING);
          break;
        case SwingConstants.TRAILING :
          checkBox.setVerticalTextPosition(SwingConstants.CENTER);
          checkBox.setHorizontalTextPosition(SwingConstants.TRAILING);
          break;
      }
    }

    return this;
  }

  public void setCellValue(Object value)
  {
    // Only a Boolean true selects the box; the string "true", which the editor accepts, renders
    // unchecked here.
    checkBox.setSelected((value instanceof Boolean) && ((Boolean) value).booleanValue());
  }

}
