package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A class that represents an Icon consisting a rectangle of a specific color.
 */
public class ColorIcon implements Icon {
    public Color color;
    public int width;
    public int height;

    /**
     * 
     * @param color
     *            The color that the icon will represent,
     * @param width
     *            The icons width
     * @param height
     *            The icons height
     */
    public ColorIcon(Color color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The fill is painted first so that the black outline stays visible on top of any color.
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(Color.BLACK);
        // The outline is always black, whatever the fill color.
        g.drawRect(x, y, width - 1, height - 1);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
