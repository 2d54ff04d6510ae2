/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/** Paints a text, possibly rotated about an anchor, inside a rectangle. */
public class TextPainter {
    protected String text = "";
    protected double rotation = 0;
    protected Point anchor;
    protected int margin = 0;

    public TextPainter() {
    }

    public TextPainter(String text) {
        setText(text);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setRotation(double r) {
        rotation = r;
    }

    public double getRotation() {
        return rotation;
    }

    public void setAnchor(Point p) {
        anchor = p;
    }

    public Point getAnchor() {
        return anchor;
    }

    public void setMargin(int m) {
        margin = m;
    }

    public Dimension getPreferredSize(FontMetrics fm) {
        return new Dimension(SpecialSymbols.getStringWidth(fm, text) + 2 * margin, fm.getHeight() + 2 * margin);
    }

    public Dimension getMinimumSize(Graphics g) {
        return getPreferredSize(g.getFontMetrics());
    }

    public void paint(Graphics g, Rectangle r) {
        FontMetrics fm = g.getFontMetrics();
        if (rotation == 0) {
            g.drawString(text, r.x + margin, r.y + margin + fm.getAscent());
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform old = g2.getTransform();
        Point a = anchor != null ? anchor : new Point(r.x, r.y);
        g2.translate(a.x, a.y);
        g2.rotate(-rotation);
        g2.drawString(text, 0, fm.getAscent());
        g2.setTransform(old);
    }
}
