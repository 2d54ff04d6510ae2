/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Point;
import java.awt.Rectangle;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;

/** Projects the unit square onto a rectangle, y upwards. */
public class SimpleProjector2D implements Projector {
    protected Rectangle area = new Rectangle(0, 0, 100, 100);

    public void setProjectionArea(Rectangle r) {
        area = new Rectangle(r);
    }

    public Rectangle getProjectionArea() {
        return area;
    }

    public Point project(double x, double y, Point dst) {
        if (dst == null)
            dst = new Point();
        dst.x = (int) Math.round(area.x + x * area.width);
        dst.y = (int) Math.round(area.y + area.height - y * area.height);
        return dst;
    }

    public Point project(NormalizedPoint p) {
        return project(p.x, p.y, null);
    }

    public Point project(NormalizedPoint p, Point dst) {
        return project(p.x, p.y, dst);
    }

    public Point project(Point2D p) {
        return project(p.x, p.y, null);
    }

    public Point project(Point2D p, Point dst) {
        return project(p.x, p.y, dst);
    }
}
