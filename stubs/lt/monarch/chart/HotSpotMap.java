/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Point;
import java.awt.Shape;

/** Where the entities of a drawn chart are, to find the one under the mouse. */
public interface HotSpotMap {
    void clear();

    void mapEntity(ChartEntity entity, Shape area);

    /** A small area around the point. */
    void mapEntity(ChartEntity entity, Point point);

    /** The entity whose area holds the point, the last mapped first; null if none. */
    ChartEntity findEntityAt(Point p);
}
