/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** The plane z = depth (Chart3D coordinates, the floor at 0): the values give x (depth) and y (across). */
public class PlaneMapper3DZ implements PlaneMapper {
    protected final double depth;

    public PlaneMapper3DZ(double depth) {
        this.depth = depth;
    }

    public NormalizedPoint map(double x, double y) {
        return map(x, y, new NormalizedPoint());
    }

    public NormalizedPoint map(double x, double y, NormalizedPoint dst) {
        if (dst == null)
            dst = new NormalizedPoint();
        return dst.set(x, y, depth);
    }
}
