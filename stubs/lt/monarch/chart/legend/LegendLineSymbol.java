/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import lt.monarch.chart.Style;

/** A short line in the series' line color and stroke. */
public class LegendLineSymbol implements LegendSymbol {
    protected Style style;

    public LegendLineSymbol(Style style) {
        this.style = style;
    }

    public void draw(Graphics g, Style s, Rectangle r) {
        Style st = style != null ? style : s;
        Color c = st != null ? st.getColor("line") : null;
        g.setColor(c != null ? c : Color.darkGray);
        if (g instanceof Graphics2D && st != null)
            ((Graphics2D) g).setStroke(st.getStroke());
        g.drawLine(r.x, r.y + r.height / 2, r.x + r.width, r.y + r.height / 2);
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setStroke(new java.awt.BasicStroke(1f));
    }
}
