/*
 * Draws solid border lines on chosen sides of a component, taking colour, width and sides from a
 * FormatInfo. With syncWithComponent set, the sides are copied from the ReportComponent's draw
 * flags before every inset calculation and paint. Thick borders draw one line per unit of width
 * and reserve that space in the insets; thin ones draw a single pixel line.
 */
package com.selsaza.psnext.reports;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/*
 * Draws a border with the dimensions and color spec in format.
 */
public class ReportComponentBorder extends AbstractBorder {
	public FormatInfo format = null;	// Font + color info
	/**
	 * When true, the component passed in must be a ReportComponent, since syncFormat casts to it.
	 */
	public boolean syncWithComponent = false;	// Synchronize this border with the containing component
	public boolean thick = false; 			// Draw a solid wide border
	public boolean padded = false;			// Create space on the left and right of the area
	
	public void syncFormat(Component c) {
		if (syncWithComponent) {
			ReportComponent rc = (ReportComponent)c;
			format.borderTop = rc.drawTop;
			format.borderLeft = rc.drawLeft;
			format.borderBottom = rc.drawBottom;
			format.borderRight = rc.drawRight;
		}
	}
	
	public ReportComponentBorder(FormatInfo format) {
		this(format, false, false);
	}
	
	public ReportComponentBorder(FormatInfo format, boolean thickLine) {
		this(format, false, thickLine);
	}
	
	public ReportComponentBorder(FormatInfo format, boolean paddedBorder, boolean thickLine) {
		syncWithComponent = false;
		thick = thickLine;
		padded = paddedBorder;
		this.format = format;
		// A null format is replaced by a new one with borders applied and the top and right sides
		// enabled.
		if (this.format == null) {
			this.format = new FormatInfo();
			this.format.applyBorders = true;
			this.format.borderTop = true;
			this.format.borderRight = true;
		}
	}
	
	public ReportComponentBorder(int thickness) {
		this(thickness, true);
	}
	
	public ReportComponentBorder(Color color, int thickness, boolean top, boolean left, boolean bottom, boolean right) {
		thick = true;
		syncWithComponent = false;
		format = new FormatInfo();
		format.applyBorders = true;
		format.borderColor = color;
		// Width is stored as thickness minus 1, so a thick border draws exactly thickness lines: 2
		// gives borderWidth 1 and two lines.
		format.borderWidth = thickness - 1;
		setSides(top, left, bottom, right);
	}
	
	public ReportComponentBorder(int thickness, boolean syncWithComponent) {
		this.syncWithComponent = syncWithComponent;
		thick = true;
		format = new FormatInfo();
		format.applyBorders = true;
		format.borderColor = Color.black;
		format.borderWidth = thickness - 1;
	}
	
	public void setColor(Color color) {
		format.borderColor = color;
	}
	
	public void setSides(boolean top, boolean left, boolean bottom, boolean right) {
		format.borderTop = top;
		format.borderLeft = left;
		format.borderBottom = bottom;
		format.borderRight = right;
	}
	
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}
	
	/**
	 * Thick borders get one extra pixel on the left and right beyond their line width; thin
	 * borders add no insets unless padded. The passed Insets is reset and written in place.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		
		syncFormat(c);
		insets.set(0, 0, 0, 0);
		// Example: thick, borderWidth 1, all sides on gives insets of 2 on the top and bottom and
		// 3 on the left and right.
		if (format.applyBorders && thick) {
			int size = format.borderWidth + 1;
			insets.top = (format.borderTop) ? size : 0;
			insets.left = 1 + ((format.borderLeft) ? size : 0);
			insets.bottom = (format.borderBottom) ? size : 0;
			insets.right = 1 + ((format.borderRight) ? size : 0);
		}
		// A padded thin border reserves borderWidth + 1 on the left and right without drawing
		// there.
		if (padded && !thick) {
			insets.left += format.borderWidth + 1;
			insets.right += format.borderWidth + 1;
		}
		return insets;
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		syncFormat(c);
		
		if (format.applyBorders) {
			Color save = g.getColor();
			// A null colour falls back to black, and the caller's colour is restored afterwards.
			g.setColor(format.borderColor != null ? format.borderColor : Color.BLACK);
			int len = 1;
			if (thick) {
				len = format.borderWidth + 1;
			}
			// Pass i draws each enabled side i pixels inward, so the lines stack into a solid band
			// and overlap at the corners.
			for (int i = 0; i < len; i++) {
				if (format.borderTop) {
					g.drawLine(x, y + i, x + w - 1, y + i);
				}
				if (format.borderBottom) {
					g.drawLine(x, y + h - i - 1, x + w - 1, y + h - i - 1);
				}
				if (format.borderLeft) {
					g.drawLine(x + i, y, x + i, y + h - 1);
				}
				if (format.borderRight) {
					g.drawLine(x + w - i - 1, y, x + w - i - 1, y + h - 1);
				}
			}
			g.setColor(save);
		}
	}
}
