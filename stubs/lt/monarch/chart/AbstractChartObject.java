/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Graphics;

/** Base of the chart objects: the chart they belong to and their style. */
public abstract class AbstractChartObject implements ChartObject {
    public Style style = new Style();
    protected Chart chart;

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Chart chart() {
        return chart;
    }

    public Style getStyle() {
        return style;
    }

    public abstract void draw(Graphics g);
}
