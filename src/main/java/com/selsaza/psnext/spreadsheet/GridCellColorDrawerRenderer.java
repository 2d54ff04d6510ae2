/*
 * Paints a color cell as a centered, opaque label carrying a ColorDrawerIcon, and returns the same
 * label for every cell. The last color set is kept in value, and GridCellColorDrawerEditor reads
 * it back through getValue and getColor after the user picks a new color.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ColorDrawerIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A GridCellColorDrawerRenderer draws a color icon.
 * 
 */
public class GridCellColorDrawerRenderer implements GridCellRenderer
{
  public Object value;
  
    public JLabel label;

	public GridCellColorDrawerRenderer()
	{
	    label = new JLabel();
	    label.setDoubleBuffered(false);
	    label.setOpaque(true);
	    label.setHorizontalAlignment(SwingConstants.CENTER);
	    label.setVerticalAlignment(SwingConstants.CENTER);
		value = null;
	}
	
	public Component prepareRenderer(GridCellRendererInfo info, Object value)
    {
        // Applies the cell style to the label
        GridCellComponent.applyStyle(info, label);
        // Any value that is not a Color, including null, clears both the stored value and the
        // icon.
        setColor(value instanceof Color ? (Color) value : null);
	    return label;
    }

	public void setColor(Color color) 
	{ 
		value = color;
        // A new icon is built for each color; null removes the icon entirely.
        label.setIcon(color != null ? new ColorDrawerIcon(color) : null);
    }

	public Color getColor() { return (Color)value; }
	public Object getValue() { return value; }

}
