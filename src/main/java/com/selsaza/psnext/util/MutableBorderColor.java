package com.selsaza.psnext.util;

import java.awt.Color;

/**
 * This interface needs to be implemented for items that provide mutable border colors
 * for use in the GUI.
 */
public interface MutableBorderColor {
    /**
     * Gets the border color to use in drawing.
     * @return the color.
     */
    public Color getBorderColor();

    /**
     * Set the new border color for use in drawing.
     * @param c the new color.
     */
    public void setBorderColor(Color c);
}
