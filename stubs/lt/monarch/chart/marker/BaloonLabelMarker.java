/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

/** A labeled marker whose text stands in a balloon above the point. */
public class BaloonLabelMarker extends LabeledMarker {
    public BaloonLabelMarker() {
        setFillColor(new java.awt.Color(255, 255, 225));
        setOutlineColor(java.awt.Color.gray);
    }

    public void prepare(Graphics g) {
        super.prepare(g);
        textBounds.x = location.x - textBounds.width / 2;
        textBounds.y = location.y - textBounds.height - 8;
    }

    public void draw(Graphics g) {
        if (text() != null && fillColor != null) {
            g.setColor(fillColor);
            g.fillPolygon(new int[] { location.x - 4, location.x + 4, location.x }, new int[] { textBounds.y + textBounds.height,
                    textBounds.y + textBounds.height, location.y - 2 }, 3);
        }
        super.draw(g);
    }
}
