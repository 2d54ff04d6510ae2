/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

/** A round marker. */
public class DotMarker extends SimpleMarkerBase {
    public void draw(Graphics g) {
        Rectangle r = getBounds();
        g.setColor(fillColor);
        g.fillOval(r.x, r.y, r.width, r.height);
        g.setColor(outlineColor);
        g.drawOval(r.x, r.y, r.width, r.height);
    }
}
