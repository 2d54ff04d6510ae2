package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ColorDrawer;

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
 * Draws a graph's value line as steps: over a period the line stands at the period's value and
 * it rises or falls at the period's start from the value before. The style is solid (0), dashed
 * (1) or dotted (2).
 */
public class SteppedLineDrawer implements ColorDrawer, Externalizable {

    public static final long serialVersionUID = 1L;

    public static final int SOLID = 0;
    public static final int DASHED = 1;
    public static final int DOTTED = 2;

    private Color color;
    private int style;

    /** for Externalizable */
    public SteppedLineDrawer() {
        this(Color.BLACK, SOLID);
    }

    public SteppedLineDrawer(Color color, int style) {
        this.color = color;
        this.style = style;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Draws the step of one period: from (x, y2) (the value before) up or down to (x, y) at the
     * period's start, then across to (x2, y).
     */
    @Override
    public void draw(Graphics g, int x, int y, int x2, int y2) {
        Color oldColor = g.getColor();
        g.setColor(color);
        Stroke oldStroke = null;
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            oldStroke = g2.getStroke();
            g2.setStroke(strokeFor(style));
        }
        if (y != y2) {
            g.drawLine(x, y2, x, y);
        }
        g.drawLine(x, y, x2, y);
        if (oldStroke != null) {
            ((Graphics2D) g).setStroke(oldStroke);
        }
        g.setColor(oldColor);
    }

    private static Stroke strokeFor(int style) {
        switch (style) {
        case DASHED:
            return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {6f, 4f}, 0f);
        case DOTTED:
            return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {1f, 3f}, 0f);
        default:
            return new BasicStroke(1f);
        }
    }

    @Override
    public Object clone() {
        return new SteppedLineDrawer(color, style);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SteppedLineDrawer)) {
            return false;
        }
        SteppedLineDrawer other = (SteppedLineDrawer) obj;
        return style == other.style && (color == null ? other.color == null : color.equals(other.color));
    }

    @Override
    public int hashCode() {
        return (color == null ? 0 : color.hashCode()) * 31 + style;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeObject(color);
        out.writeInt(style);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        color = (Color) in.readObject();
        style = in.readInt();
    }
}
