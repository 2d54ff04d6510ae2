/*
 * Keeps the colour that subclasses draw with, draws a horizontal line at the top of an area, and
 * builds solid, dashed or dotted strokes for subclasses. Equality, hash code and the externalized
 * form depend only on the colour.
 */
package com.selsaza.psnext.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A drawer of lines of a colour; subclasses place the line in the area they are given.
 */
public abstract class LineDrawer implements ColorDrawer, Externalizable
{
    public static final long serialVersionUID = 1L;

    public static final int SOLID = 0;
    public static final int DASHED = 1;
    public static final int DOTTED = 2;

    protected Color color;

    /**
     * Externalizable reading needs a public no-argument constructor, which each subclass must also
     * have.
     */
    public LineDrawer()
    {
        this(Color.black);
    }

    public LineDrawer(Color color)
    {
        this.color = color;
    }

    @Override
    public Color getColor()
    {
        return color;
    }

    @Override
    public void setColor(Color color)
    {
        this.color = color;
    }

    /** A stroke of the width in the dash style (SOLID, DASHED or DOTTED). */
    protected static BasicStroke createStroke(float width, int dashStyle)
    {
        switch (dashStyle) {
        case DASHED:
            // Dashes are 3 widths on and 2 off, so width 2 gives 6 on and 4 off.
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    new float[] { 3 * width, 2 * width }, 0f);
        case DOTTED:
            // Dots are one width on and one width off.
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    new float[] { width, width }, 0f);
        default:
            return new BasicStroke(width);
        }
    }

    /** Draws a line along the top of the area, in the colour. */
    @Override
    public void draw(Graphics g, int x, int y, int x2, int y2)
    {
        Color old = g.getColor();
        g.setColor(color);
        // Only y is used, so y2 is ignored and the line runs from x to x2 at the top.
        g.drawLine(x, y, x2, y);
        // Restores the colour so the caller's graphics are left as they were.
        g.setColor(old);
    }

    @Override
    public abstract Object clone();

    @Override
    public boolean equals(Object obj)
    {
        // Any two LineDrawers with the same colour are equal, even of different subclasses.
        if (!(obj instanceof LineDrawer))
            return false;
        Color other = ((LineDrawer) obj).color;
        return color == null ? other == null : color.equals(other);
    }

    @Override
    public int hashCode()
    {
        return color == null ? 0 : color.hashCode();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The leading int is read back and discarded in readExternal, so the two must keep the
        // same order.
        out.writeInt(0);
        out.writeObject(color);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt();
        color = (Color) in.readObject();
    }
}
