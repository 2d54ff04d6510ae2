/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Graphics;

/** Something a chart draws: a series, an axis, a grid, a legend. */
public interface ChartObject {
    void draw(Graphics g);

    void setChart(Chart chart);

    Chart chart();
}
