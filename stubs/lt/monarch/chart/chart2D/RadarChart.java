/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Rectangle;
import lt.monarch.chart.MultiSeriesChartBase;

/** A radar chart: the plot area is the largest centered square. */
public class RadarChart extends MultiSeriesChartBase {
    public RadarChart() {
        super(new SimpleProjector2D());
        leftMargin = rightMargin = topMargin = bottomMargin = 30;
    }

    protected Rectangle plotArea() {
        Rectangle r = super.plotArea();
        int d = Math.min(r.width, r.height);
        return new Rectangle(r.x + (r.width - d) / 2, r.y + (r.height - d) / 2, d, d);
    }
}
