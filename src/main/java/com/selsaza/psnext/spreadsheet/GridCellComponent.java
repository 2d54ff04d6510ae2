package com.selsaza.psnext.spreadsheet;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Some utility functions to set the rendering state of a component.
 *
 */
public class GridCellComponent {
	
	/**
	 * An empty boarder used for paint components that are not the focus cell.
	 */
	public static final Border emptyBorder = new EmptyBorder(1, 1, 1, 1);
	
	/**
	 * A line border used for paint components that are the focus cell.
	 */
	public static final Border lineBorder = new LineBorder(Color.black, 1);

	/**
	 * Set the colors, border, font and opacity of a component from the given cell
	 * attributes.
	 * 
	 * @param rowProperties Tho cell attributes for a component.
	 * @param component A component to be rendered or edited.
	 */
	public static void applyStyle(GridCellRendererInfo rowProperties, JComponent component) {
		// Opacity follows the cell's transparency, so a transparent cell lets the grid background
		// show through.
		component.setForeground(rowProperties.getForeground());
		component.setBackground(rowProperties.getBackground());
		
		// only set a border when the cell belongs to a grid
		if (rowProperties.getGrid() != null) {
			// Both borders are 1 pixel wide, so the content does not shift when focus moves to the
			// cell.
			component.setBorder(rowProperties.isFocused() ? lineBorder : emptyBorder);
		}

		component.setFont(rowProperties.getFont());
		component.setOpaque(!rowProperties.isTransparent());
	}
}
