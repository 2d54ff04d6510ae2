package com.selsaza.psnext.spreadsheet;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Fills the rectangle between the corners in XOR mode, inverting it; a second draw undoes it.
 */
public class InvertRectangle extends InvertGraphic {

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.InvertGraphic#draw(java.awt.Graphics)
	 */
	public void draw(Graphics g) {
		g.setColor(Color.black);
		g.setXORMode(Color.white);

		// Both corners are inclusive: x1=10, x2=14 gives width 5.
		int width = x2 - x1 + 1;
		int height = y2 - y1 + 1;
		g.fillRect(x1, y1, width, height);
		g.setPaintMode();
	}

}
