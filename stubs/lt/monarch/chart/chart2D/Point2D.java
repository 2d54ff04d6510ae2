/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

/** A point of the unit square (0..1 on each axis). */
public class Point2D {
    public double x, y;

    public Point2D() {
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2D set(double x, double y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Point2D set(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
