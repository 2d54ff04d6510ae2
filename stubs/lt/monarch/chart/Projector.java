/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Point;
import java.awt.Rectangle;

/** Turns normalized chart points (0..1 on each axis) into points of the component. */
public interface Projector {
    Point project(NormalizedPoint p);

    Point project(lt.monarch.chart.chart2D.Point2D p);

    Point project(lt.monarch.chart.chart2D.Point2D p, Point dst);

    Point project(NormalizedPoint p, Point dst);

    Rectangle getProjectionArea();

    /** A point of a radar (angle and radius about the center of the unit square). */
    default Point project(lt.monarch.chart.chart2D.PolarPoint p) {
        return project(new NormalizedPoint(0.5 + 0.5 * p.radius * Math.cos(p.angle), 0.5 + 0.5 * p.radius * Math.sin(p.angle)));
    }
}
