/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

/** A point of a radar chart: angle (radians) and radius (0..1). */
public class PolarPoint {
    public double angle, radius;

    public PolarPoint() {
    }

    public PolarPoint(double angle, double radius) {
        this.angle = angle;
        this.radius = radius;
    }
}
