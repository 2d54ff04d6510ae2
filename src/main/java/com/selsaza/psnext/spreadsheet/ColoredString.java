/*
 * Pairs a color with a text and can be serialized, so the grid can group it by color and pass it
 * through drag and drop. equals and hashCode both use the two fields and tolerate nulls, so a
 * deserialized copy equals the original.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Color;
import java.io.Serializable;

public class ColoredString implements Serializable
{
    public Color color;
    public String text;

    /**
     * Constructor.
     */
    public ColoredString()
    {
    }

    /**
     * Constructor
     *
     * @param color the color for the string
     * @param text the string value
     */
    public ColoredString(Color color, String text)
    {
        this.color = color;
        this.text = text;
    }

    /**
     * Return the string color
     *
     * @return the string color
     */
    public Color getColor()
    {
        return color;
    }

    /**
     * Set the string color.
     *
     * @param c
     */
    public void setColor(Color c)
    {
        // The color is also read by equals and hashCode, so recoloring changes how this object
        // compares and hashes.
        color = c;
    }


    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        // A null field adds 0, so two objects with null color and equal text hash alike.
        result = PRIME * result + ((color == null) ? 0 : color.hashCode());
        result = PRIME * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Classes must match exactly, so a subclass instance never equals a plain ColoredString.
        if (getClass() != obj.getClass())
            return false;
        final ColoredString other = (ColoredString)obj;
        if (color == null)
        {
            if (other.color != null)
                return false;
        }
        else if (!color.equals(other.color))
            return false;
        if (text == null)
        {
            if (other.text != null)
                return false;
        }
        else if (!text.equals(other.text))
            return false;
        return true;
    }

}
