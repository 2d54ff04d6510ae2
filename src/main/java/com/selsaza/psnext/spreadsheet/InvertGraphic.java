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
    public static InvertGraphic a() {
        return new InvertFrame();
    }

    /** A line, as for a link being drawn from an anchor. */
    public static InvertGraphic b() {
        return new InvertLine();
    }

    public void a(Graphics g) {
        draw(g);
    }

    /** Sets the first corner. */
    public void a(int x, int y) {
        x1 = x;
        y1 = y;
    }

    /** Sets the second corner. */
    public void b(int x, int y) {
        x2 = x;
        y2 = y;
    }

    /** Sets the left x. */
    public void a(int x) {
        x1 = x;
    }

    /** Sets the right x. */
    public void c(int x) {
        x2 = x;
    }

    public int c() {
        return x1;
    }

    public int d() {
        return y1;
    }

    public int e() {
        return x2;
    }

    public int f() {
        return y2;
    }
}
