/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Rectangle;

/** Gradients across a rectangle in one of four directions. */
public class GradientPaintUtil {
    /**
     * Fills the rectangle with the style's paint colors (element "start" and "end", name "paint"):
     * paint mode 5 runs the gradient across, others top to bottom.
     */
    public void paint(lt.monarch.chart.Style style, int paintMode, java.awt.Graphics2D g, Rectangle r) {
        Color from = style.getColor("start", "paint");
        Color to = style.getColor("end", "paint");
        if (from == null)
            from = Color.gray;
        if (to == null)
            to = from.brighter().brighter();
        g.setPaint(createPaint(r, from, to, paintMode == 5 ? 0 : 1));
        g.fill(r);
    }

    /** Direction 0 left to right, 1 top to bottom, 2 right to left, 3 bottom to top. */
    public GradientPaint createPaint(Rectangle r, Color from, Color to, int direction) {
        switch (direction) {
        case 1:
            return new GradientPaint(r.x, r.y, from, r.x, r.y + r.height, to);
        case 2:
            return new GradientPaint(r.x + r.width, r.y, from, r.x, r.y, to);
        case 3:
            return new GradientPaint(r.x, r.y + r.height, from, r.x, r.y, to);
        default:
            return new GradientPaint(r.x, r.y, from, r.x + r.width, r.y, to);
        }
    }
}
