package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Criteria;

import java.awt.Color;

public class ColorCriteria implements Criteria
{
    public String name;
    public Color color;

    /**
     * @param colorName
     * @param color
     */
    public ColorCriteria(String colorName, Color color)
    {
        name = colorName;
        this.color = color;
    }

    public ColorCriteria(ColorCriteria other)
    {
        this.name = other.name;
        this.color = other.color;
    }

    @Override
    public Object clone()
    {
        // The copy shares the same name and Color instance as the original.
        return new ColorCriteria(this);
    }

    public Color getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean accepts(Object object)
    {
        if (object instanceof ColoredString)
        {
            // Colors are compared with equals, so any Color with the same RGB value matches; a
            // null item color never matches.
            Color itemColor = ((ColoredString)object).getColor();
            return itemColor != null && itemColor.equals(color);
        }
        return false;
    }

}
