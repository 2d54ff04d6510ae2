/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

/** A diamond marker. */
public class DiamondMarker extends SimpleMarkerBase {
    public void draw(Graphics g) {
        Rectangle r = getBounds();
        int cx = r.x + r.width / 2, cy = r.y + r.height / 2;
        int[] xs = { cx, r.x + r.width, cx, r.x }, ys = { r.y, cy, r.y + r.height, cy };
        g.setColor(fillColor);
        g.fillPolygon(xs, ys, 4);
        g.setColor(outlineColor);
        g.drawPolygon(xs, ys, 4);
    }
}
