/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.util.TextPainter;

/** Paints a turned label on its own background color. */
public class ImageTextPainter extends TextPainter {
    private final Color background;

    public ImageTextPainter(double rotation, Color background) {
        setRotation(rotation);
        this.background = background;
    }

    public Rectangle findBounds(Graphics g, Rectangle at) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text), h = fm.getHeight();
        double c = Math.abs(Math.cos(rotation)), s = Math.abs(Math.sin(rotation));
        int bw = (int) Math.ceil(w * c + h * s), bh = (int) Math.ceil(w * s + h * c);
        return new Rectangle(at.x - bw / 2, at.y, bw, bh);
    }

    public void paint(Graphics g, Rectangle r) {
        if (background != null) {
            Color old = g.getColor();
            g.setColor(background);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(old);
        }
        super.paint(g, r);
    }
}
