/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** The plane y = depth (Chart3D coordinates): the values give x (depth) and z (up). */
public class PlaneMapper3DY implements PlaneMapper {
    protected final double depth;

    public PlaneMapper3DY(double depth) {
        this.depth = depth;
    }

    public NormalizedPoint map(double x, double y) {
        return map(x, y, new NormalizedPoint());
    }

    public NormalizedPoint map(double x, double y, NormalizedPoint dst) {
        if (dst == null)
            dst = new NormalizedPoint();
        return dst.set(x, depth, y);
    }
}
