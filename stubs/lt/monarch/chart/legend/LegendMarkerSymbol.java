/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.chart.Marker;
import lt.monarch.chart.Style;

/** The marker of the series, in its color. */
public class LegendMarkerSymbol implements LegendSymbol {
    protected final Color color;
    protected final Marker marker;

    public LegendMarkerSymbol(Color color, Marker marker) {
        this.color = color;
        this.marker = marker;
    }

    public void draw(Graphics g, Style s, Rectangle r) {
        g.setColor(color != null ? color : Color.gray);
        int d = Math.min(r.width, r.height);
        g.fillOval(r.x + (r.width - d) / 2, r.y + (r.height - d) / 2, d, d);
    }
}
