/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.util.TextPainter;

/** Paints a label turned by the given angle (labels of a crowded axis, stepped like a ladder). */
public class LadderTextPainter extends TextPainter {
    public LadderTextPainter(double rotation) {
        setRotation(rotation);
    }

    /** The rectangle the text takes when hung below the point given by the rectangle's corner. */
    public Rectangle findBounds(Graphics g, Rectangle at) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text), h = fm.getHeight();
        double c = Math.abs(Math.cos(rotation)), s = Math.abs(Math.sin(rotation));
        int bw = (int) Math.ceil(w * c + h * s), bh = (int) Math.ceil(w * s + h * c);
        return new Rectangle(at.x - bw / 2, at.y, bw, bh);
    }
}
