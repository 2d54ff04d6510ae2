/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Point;
import java.awt.Rectangle;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;
import lt.monarch.chart.chart2D.Point2D;

/**
 * An oblique projection of the unit cube: x to the right, y up, z (depth) going back up and to
 * the right by the elevation and rotation angles.
 */
public class SimpleProjector3D implements Projector {
    protected Rectangle area = new Rectangle(0, 0, 100, 100);
    /**
     * Chart3D's coordinates: x is the depth, y runs to the right and z up (its walls, plane mappers
     * and axes use these); the scaling then shortens the depth.
     */
    protected boolean zUp = false;

    public SimpleProjector3D() {
    }

    public SimpleProjector3D(boolean zUp) {
        this.zUp = zUp;
    }
    /** Angles in radians, as the callers pass them. */
    protected double elevationAngle = Math.PI / 6;
    protected double rotationAngle = Math.PI / 6;
    protected double scaling = 1;
    /** Share of the area kept for the depth. */
    protected double xDepth = 0.15, yDepth = 0.15;

    public void setProjectionArea(Rectangle r) {
        area = new Rectangle(r);
    }

    public Rectangle getProjectionArea() {
        return area;
    }

    public void setElevationAngle(double a) {
        elevationAngle = a;
        yDepth = 0.3 * Math.abs(Math.sin(a));
    }

    public void setRotationAngle(double a) {
        rotationAngle = a;
        xDepth = 0.3 * Math.abs(Math.sin(a));
    }

    public void setScaling(double s, int dx, int dy) {
        scaling = s;
    }

    public Point project(double x, double y, double z, Point dst) {
        if (dst == null)
            dst = new Point();
        if (zUp) {
            double depth = x * scaling;
            x = y;
            y = z;
            z = depth;
        }
        double s = zUp ? 1 : scaling;
        double w = area.width * (1 - xDepth) * s, h = area.height * (1 - yDepth) * s;
        dst.x = (int) Math.round(area.x + x * w + z * area.width * xDepth);
        dst.y = (int) Math.round(area.y + area.height - y * h - z * area.height * yDepth);
        return dst;
    }

    public Point project(NormalizedPoint p) {
        return project(p.x, p.y, p.z, null);
    }

    public Point project(NormalizedPoint p, Point dst) {
        return project(p.x, p.y, p.z, dst);
    }

    public Point project(Point2D p) {
        return project(p.x, p.y, 0, null);
    }

    public Point project(Point2D p, Point dst) {
        return project(p.x, p.y, 0, dst);
    }
}
