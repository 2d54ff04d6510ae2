/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** A point of the chart's unit cube: 0..1 on each axis. */
public class NormalizedPoint {
    public double x, y, z;

    public NormalizedPoint() {
    }

    public NormalizedPoint(double x, double y) {
        this(x, y, 0);
    }

    public NormalizedPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public NormalizedPoint set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
