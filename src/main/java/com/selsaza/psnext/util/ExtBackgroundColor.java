package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A background: one colour, or a gradient from the start colour to the end colour in a direction
 * (-1 none, 0 horizontal, 1 vertical, 2 diagonal).
 */
public class ExtBackgroundColor implements Serializable
{
    public static final long serialVersionUID = 1L;

    public static final int NONE = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int DIAGONAL = 2;

    public Color startColor;
    public Color endColor;
    public int direction = NONE;

    public ExtBackgroundColor()
    {
    }

    public ExtBackgroundColor(Color color)
    {
        startColor = color;
    }

    public ExtBackgroundColor(ExtBackgroundColor other)
    {
        if (other != null) {
            startColor = other.startColor;
            endColor = other.endColor;
            direction = other.direction;
        }
    }

    /** A plain copy of the colour (not a UIResource or other subclass), or null. */
    public static Color copyColor(Color c)
    {
        return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    public Color getEndColor()
    {
        return endColor;
    }

    public int getDirection()
    {
        return direction;
    }

    /** The paint of the background over the bounds: the gradient, or the start colour. */
    public Paint createPaint(Rectangle bounds)
    {
        Color start = startColor != null ? startColor : Color.WHITE;
        if (direction == NONE || endColor == null)
            return start;
        float x1 = bounds.x, y1 = bounds.y;
        float x2 = x1, y2 = y1;
        if (direction == HORIZONTAL || direction == DIAGONAL)
            x2 = bounds.x + bounds.width;
        if (direction == VERTICAL || direction == DIAGONAL)
            y2 = bounds.y + bounds.height;
        return new GradientPaint(x1, y1, start, x2, y2, endColor);
    }
}
