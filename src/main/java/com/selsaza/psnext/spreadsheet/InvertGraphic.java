package com.selsaza.psnext.spreadsheet;

import java.awt.Graphics;

/**
 * A shape drawn in XOR mode for drag feedback: drawing it a second time at the same place erases
 * it. It spans the corners (x1, y1) and (x2, y2).
 */
public abstract class InvertGraphic {
    public int x1;
    public int y1;
    public int x2;
    public int y2;

    /** Draws (or, drawn again, erases) the shape. */
    public abstract void draw(Graphics g);

    /** A frame outline, as for a bar being dragged. */
    public static InvertGraphic createFrame() {
        return new InvertFrame();
    }

    /** A line, as for a link being drawn from an anchor. */
    public static InvertGraphic createLine() {
        return new InvertLine();
    }

    /** Sets the first corner. */
    public void setFirstCorner(int x, int y) {
        x1 = x;
        y1 = y;
    }

    /** Sets the second corner. */
    public void setSecondCorner(int x, int y) {
        x2 = x;
        y2 = y;
    }

    /** Sets the left x. */
    public void setX1(int x) {
        x1 = x;
    }

    /** Sets the right x. */
    public void setX2(int x) {
        x2 = x;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }
}
