package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Graphics;

/**
 * This represents a color painter with a color
 */
public interface ColorDrawer extends Cloner {
	/**
	 * Return the color of the drawer
	 */
	Color getColor();

	/**
	 * Set the color of the drawer
	 */
	void setColor(Color color);

	/**
	 * Draw to the graphics
	 */
	void draw(Graphics g, int x, int y, int x2, int y2);
}
