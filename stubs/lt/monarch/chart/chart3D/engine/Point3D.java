/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D.engine;

import lt.monarch.chart.NormalizedPoint;

/** A point of the chart's unit cube. */
public class Point3D extends NormalizedPoint {
    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        super(x, y, z);
    }
}
