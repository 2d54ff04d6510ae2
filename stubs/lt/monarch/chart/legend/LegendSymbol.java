/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.legend;

import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.chart.Style;

/** The small picture of a legend entry. */
public interface LegendSymbol {
    void draw(Graphics g, Style style, Rectangle bounds);
}
