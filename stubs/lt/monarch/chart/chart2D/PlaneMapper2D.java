/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** The front plane (z = 0): x and y as they are. */
public class PlaneMapper2D implements PlaneMapper {
    public NormalizedPoint map(double x, double y) {
        return new NormalizedPoint(x, y, 0);
    }

    public NormalizedPoint map(double x, double y, NormalizedPoint dst) {
        if (dst == null)
            dst = new NormalizedPoint();
        return dst.set(x, y, 0);
    }
}
