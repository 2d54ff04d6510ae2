/*
 * Adapts a ColorDrawer to Swing's Icon: the stored width and height are the icon's size, and
 * painting hands the drawer the rectangle from the paint origin to that origin plus the size.
 */
package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon that paints an arbitrary color drawer.
 */
public class ColorDrawerIcon implements Icon {
	public ColorDrawer drawer;
	public int drawHeight;
	public int drawWidth;

	public ColorDrawerIcon(Color mainColor) {
		// Defaults to a black rim on a 32 by 12 icon.
		this(mainColor, Color.BLACK, 32, 12);
	}

	public ColorDrawerIcon(Color mainColor, Color rimColor, int drawWidth,
			int drawHeight) {
		this.drawer = new BarDrawer.Solid(mainColor, rimColor);
		this.drawHeight = drawHeight;
		this.drawWidth = drawWidth;
	}

	public ColorDrawerIcon(ColorDrawer drawer, int drawWidth, int drawHeight) {
		this.drawer = drawer;
		this.drawHeight = drawHeight;
		this.drawWidth = drawWidth;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	@Override
	public int getIconHeight() {
		return drawHeight;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	@Override
	public int getIconWidth() {
		return drawWidth;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The drawer takes corners, not a size: painting at (4, 2) with 32 by 12 draws from (4, 2)
		// to (36, 14).
		drawer.draw(g, x, y, x + this.drawWidth, y + this.drawHeight);
	}

}
