/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.chart.Style;

/** A filled box of the series color. */
public class LegendBoxSymbol implements LegendSymbol {
    protected Color color;
    protected Style style;
    protected int paintMode = 0;

    public LegendBoxSymbol(Color color) {
        this.color = color;
    }

    public LegendBoxSymbol(Style style) {
        this.style = style;
    }

    public void setPaintMode(int m) {
        paintMode = m;
    }

    public void draw(Graphics g, Style s, Rectangle r) {
        Color c = color;
        if (c == null && style != null)
            c = style.getColor("fill");
        if (c == null && s != null)
            c = s.getColor("fill");
        g.setColor(c != null ? c : Color.gray);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(Color.darkGray);
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }
}
